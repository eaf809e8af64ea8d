/*
 * Wraps the callback-based program write as a suspend function that resumes with the error the
 * write reports, or null.
 */
package tw.rendalia.norsatra

import com.norsatra.frontier.moudle.NorsaTraDevice
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal suspend fun writeProgramSuspend(device: NorsaTraDevice, value: String): Exception? {
    return suspendCoroutine { continuation ->
        ProgramHelper.writeProgram(device, value) {
            continuation.resume(it)
        }
    }
}
