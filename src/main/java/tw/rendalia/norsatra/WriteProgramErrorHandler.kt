/*
 * Passes a program write error unchanged to the callback as its result.
 */
package tw.rendalia.norsatra

internal class WriteProgramErrorHandler(private val callback: (Exception?) -> Unit) :
    ((Exception) -> Unit) {
    override fun invoke(it: Exception) {
        callback(it)
    }
}
