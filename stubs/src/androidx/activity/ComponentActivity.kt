// Stand-in for AndroidX's androidx.activity.ComponentActivity, which no registry here serves.
// Only what the app calls: the content kept by setContent, permission requests with a callback,
// and Back handed to the enabled BackHandler.
package androidx.activity

import android.app.Activity
import androidx.compose.runtime.Composable

/**
 * An [Activity] that keeps the Compose content given to setContent; the host renders it.
 */
open class ComponentActivity : Activity() {
    /** What setContent kept, already providing this activity as LocalContext. */
    var content: (@Composable () -> Unit)? = null
        internal set

    private val permissionResults = mutableMapOf<Int, (IntArray) -> Unit>()
    private var nextRequestCode = 1
    internal val backCallbacks = mutableListOf<BackCallback>()

    /** Asks for [permissions] and hands the grant results to [onResult]. */
    fun requestPermissions(permissions: Array<String>, onResult: (IntArray) -> Unit) {
        // AndroidX's ComponentActivity has no overload that takes a callback; its permission
        // results go through ActivityResultRegistry.
        val requestCode = nextRequestCode++
        permissionResults[requestCode] = onResult
        requestPermissions(permissions, requestCode)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        permissionResults.remove(requestCode)?.invoke(grantResults)
            ?: super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    @Deprecated("Back goes to the last enabled BackHandler first.")
    override fun onBackPressed() {
        val callback = backCallbacks.lastOrNull { it.enabled }
        if (callback != null) callback.onBack() else @Suppress("DEPRECATION") super.onBackPressed()
    }

    /** One registered BackHandler. */
    internal class BackCallback(var enabled: Boolean, var onBack: () -> Unit)
}
