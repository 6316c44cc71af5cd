/*
 * Starts the server and the app once, prints every text and editable text in the first screen's
 * semantics tree, and saves a screenshot.
 */
package industries.nowik.auri

import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import javax.imageio.ImageIO
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (README): the server stand-in and MainActivity, printing the first screen's texts and
 * writing its screenshot. Left out of the test run.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() = runComposeUiTest {
        // use closes the server when the block ends, including on failure.
        startServer().use { server ->
            println("Auri-Server: ${server.baseUrl} · Passwort: $PASSWORD")
            startApp()
            waitForIdle()
            // Walks the unmerged tree level by level: each step gathers all children of the
            // previous level and stops once a level is empty. Editable text is printed in
            // brackets.
            onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
                generateSequence(listOf(root)) { nodes -> nodes.flatMap { it.children }.ifEmpty { null } }.flatten().forEach { node ->
                    node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
                    node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[$it]") }
                }
            }
            val shot = File("target/auri-start.png")
            // The path is relative to the working directory, so the PNG lands under that
            // directory's target folder.
            ImageIO.write(onRoot().captureToImage().toAwtImage(), "png", shot)
            println("Bildschirmfoto: ${shot.absolutePath}")
        }
    }
}
