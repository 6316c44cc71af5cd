/*
 * Replaces the inbox list with the items the API returns, reporting busy state and any failure
 * message through the callbacks.
 */
package industries.nowik.auri

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

internal suspend fun loadInbox(
    onBusy: (Boolean) -> Unit,
    onError: (String?) -> Unit,
    api: AuriApi,
    inbox: MutableState<List<InboxItem>>
) {
    onBusy(true)
    onError(null)
    try {
        inbox.value = api.inbox()
    } catch (e: CancellationException) {
        // Cancellation skips the final onBusy, so it is cleared here.
        onBusy(false)
        throw e
    } catch (e: Exception) {
        onError(e.message ?: "Eingang konnte nicht geladen werden.")
    }
    onBusy(false)
}
