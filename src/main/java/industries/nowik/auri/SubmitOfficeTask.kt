/*
 * Sends input for one office to the API, stores the JSON reply in state, and reports progress and
 * failures through the callbacks.
 */
package industries.nowik.auri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CancellationException
import org.json.JSONObject

internal suspend fun submitOfficeTask(
    onBusy: (Boolean) -> Unit,
    onError: (String?) -> Unit,
    api: AuriApi,
    officeToRun: Office,
    input: String,
    taskResult: MutableState<JSONObject?>,
) {
    onBusy(true)
    onError(null)
    try {
        taskResult.value = api.submitOfficeTask(officeToRun.id, input)
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being caught below and shown as
        // an error.
        throw error
    } catch (error: Exception) {
        onError(error.message ?: "Der Auftrag konnte nicht übergeben werden.")
    } finally {
        onBusy(false)
    }
}
