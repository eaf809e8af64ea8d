/*
 * Counts outstanding tasks through synchronized enter and leave calls. It runs the stored Runnable
 * whenever the count is zero or below, checking after each leave and when notify is called.
 */
package tw.rendalia.norsatra

class DispatchGroup {
    private var runnable: Runnable? = null
    private var count = 0

    @Synchronized
    fun enter() {
        count++
    }

    @Synchronized
    fun leave() {
        count--
        notifyGroup()
    }

    @Synchronized
    fun notify(r: Runnable) {
        runnable = r
        notifyGroup()
    }

    // Runs the callback once every entered task has left.
    private fun notifyGroup() {
        if (count > 0)
            return
        if (runnable != null) {
            runnable!!.run()
        }
    }
}
