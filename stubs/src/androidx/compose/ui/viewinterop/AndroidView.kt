// Stand-in for Compose Android's androidx.compose.ui.viewinterop.AndroidView, which the desktop
// Compose served here lacks. It creates the view through its factory once and keeps it in the
// activity's content view while composed; drawing the view is the host's part and is not done here.
package androidx.compose.ui.viewinterop

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

/** Holds the view that [factory] makes with the composition's context. */
@Composable
fun <T : View> AndroidView(factory: (Context) -> T, modifier: Modifier = Modifier) {
    // AndroidX's AndroidView also takes an update callback that runs on recomposition; this one
    // has none.
    val context = LocalContext.current
    val view = remember(context) { factory(context) }
    DisposableEffect(view) {
        val content = (context as? Activity)?.findViewById<ViewGroup>(android.R.id.content)
        content?.addView(view)
        onDispose { content?.removeView(view) }
    }
    Box(modifier)
}
