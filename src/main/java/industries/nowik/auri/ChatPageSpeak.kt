/*
 * Callable that hands its fixed text to `onSpeak` when invoked.
 */
package industries.nowik.auri

internal class ChatPageSpeak(
    private val onSpeak: (String) -> Unit,
    private val text: String
) : () -> Unit {
    override fun invoke() = onSpeak(text)
}
