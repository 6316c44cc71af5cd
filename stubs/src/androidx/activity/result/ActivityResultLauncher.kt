// Stand-in for AndroidX's androidx.activity.result.ActivityResultLauncher, which no registry here serves.
package androidx.activity.result

/** Starts the request that its contract describes. */
abstract class ActivityResultLauncher<I> {
    /**
     * Unlike AndroidX, there is no unregister and no launch with options here.
     */
    abstract fun launch(input: I)
}
