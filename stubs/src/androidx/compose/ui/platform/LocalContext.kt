// Stand-in for Compose Android's androidx.compose.ui.platform.LocalContext, which the desktop
// Compose served here lacks. setContent provides the activity.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

/** The Android context of the composition. */
val LocalContext = staticCompositionLocalOf<Context> { error("LocalContext ist nicht gesetzt.") }
