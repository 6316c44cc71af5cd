// Stand-in for AndroidX's androidx.activity.compose (setContent, BackHandler,
// rememberLauncherForActivityResult), which no registry here serves.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

/** Keeps [content] on the activity, with the activity as LocalContext, for the host to render. */
fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    // Unlike AndroidX, which composes the content into the window at once, this only stores it;
    // nothing shows until the host renders it.
    this.content = { CompositionLocalProvider(LocalContext provides this) { content() } }
}

/** Takes Back from the activity while [enabled]. */
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val activity = LocalContext.current as? ComponentActivity ?: return
    val callback = remember { ComponentActivity.BackCallback(enabled, onBack) }
    SideEffect {
        callback.enabled = enabled
        callback.onBack = onBack
    }
    DisposableEffect(activity) {
        activity.backCallbacks += callback
        onDispose { activity.backCallbacks -= callback }
    }
}

/** A launcher that runs [contract] against the current activity and hands its result to [onResult]. */
@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit
): ActivityResultLauncher<I> {
    val activity = LocalContext.current as ComponentActivity
    val currentOnResult = rememberUpdatedState(onResult)
    return remember(activity, contract) {
        object : ActivityResultLauncher<I>() {
            override fun launch(input: I) = contract.launch(activity, input) { currentOnResult.value(it) }
        }
    }
}
