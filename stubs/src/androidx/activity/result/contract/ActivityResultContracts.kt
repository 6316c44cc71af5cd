// Stand-in for AndroidX's androidx.activity.result.contract (ActivityResultContract and
// ActivityResultContracts.RequestPermission), which no registry here serves.
package androidx.activity.result.contract

import android.content.pm.PackageManager
import androidx.activity.ComponentActivity

/** A request to the activity that gives one result. */
abstract class ActivityResultContract<I, O> {
    /**
     * AndroidX contracts build an Intent and parse its result; here each contract runs the request
     * itself.
     */
    abstract fun launch(activity: ComponentActivity, input: I, onResult: (O) -> Unit)
}

/** The contracts that the app uses. */
class ActivityResultContracts {
    /** Asks for one permission; the result is whether it is granted. */
    class RequestPermission : ActivityResultContract<String, Boolean>() {
        override fun launch(activity: ComponentActivity, input: String, onResult: (Boolean) -> Unit) {
            if (activity.checkSelfPermission(input) == PackageManager.PERMISSION_GRANTED) {
                onResult(true)
            } else {
                activity.requestPermissions(arrayOf(input)) { results ->
                    onResult(results.firstOrNull() == PackageManager.PERMISSION_GRANTED)
                }
            }
        }
    }
}
