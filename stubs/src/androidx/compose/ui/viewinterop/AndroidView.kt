// Stand-in for Compose Android's androidx.compose.ui.viewinterop.AndroidView, which the desktop
// Compose served here lacks. It creates the view through its factory once and takes its place in
// the layout; drawing the view is the host's part and is not done here.
package androidx.compose.ui.viewinterop

import android.content.Context
import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

/** Holds the view that [factory] makes with the composition's context. */
@Composable
fun <T : View> AndroidView(factory: (Context) -> T, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    remember(context) { factory(context) }
    Box(modifier)
}
