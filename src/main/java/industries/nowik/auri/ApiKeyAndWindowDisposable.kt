/*
 * Clears the held API key and drops the window's screenshot-blocking secure flag when the owning
 * Compose disposable effect ends.
 */
package industries.nowik.auri

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class ApiKeyAndWindowDisposable(
    private val activity: Activity?,
    private val apiKey: MutableState<String>
) : DisposableEffectResult {
    override fun dispose() {
        apiKey.value = ""
        // A null activity or window skips the flag removal, but the key is still cleared.
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
