/*
 * Activity that, on each creation, runs the base onCreate and then shows the Compose App as its
 * content.
 */
package industries.nowik.auri

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); setContent { App() } }
}
