/*
 * Exercises the chat page against an AuriServer: a sent text and its reply, a send that fails
 * because the server was closed, reading a reply aloud, and voice notes with and without a
 * provider key. The voice tests write the recording file in the cache directory themselves, with a
 * known size, and then check whether the app deletes or keeps it after recording stops.
 */
package industries.nowik.auri

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * The chat page through MainActivity against the server stand-in.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ChatPageTest {
    @Test
    fun aSentTextShowsMineTheReplyAndItsQuestionAndEmptiesTheField() = runComposeUiTest {
        startServer().use { server ->
            openPage(server, "Chat")
            sendChat("Heute am See")
            onNodeWithText("Du: Heute am See").assertExists()
            onNodeWithText("Was bedeutet dir „Heute am See“?").assertExists()
            // An exact match on the bare text shows that the input field was emptied, since the
            // sent line carries the "Du: " prefix.
            onNodeWithText("Heute am See").assertDoesNotExist()
        }
    }

    @Test
    fun aFailedSendKeepsTheTextAndShowsTheError() = runComposeUiTest {
        startServer().use { server ->
            openPage(server, "Chat")
            // The server is closed only after the page opened, so only the send fails; the typed
            // text must stay in the field and no own line may appear.
            server.close()
            onNodeWithText("Nachricht").performTextInput("Noch da")
            onNodeWithText("Senden").performClick()
            waitForText("Failed to connect", substring = true)
            onNodeWithText("Noch da").assertExists()
            onNodeWithText("Du: Noch da").assertDoesNotExist()
        }
    }

    @Test
    fun theSpeakButtonReadsTheReplyAloud() = runComposeUiTest {
        startServer().use { server ->
            openPage(server, "Chat")
            sendChat("Hallo")
            onAllNodesWithText("Vorlesen")[0].performClick()
            // The spoken text is read from Robolectric's last TextToSpeech instance, which records
            // what it was asked to speak.
            assertEquals("Notiert: Hallo", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        }
    }

    @Test
    fun aVoiceNoteAsksForTheMicrophoneAndIsTranscribedThenDeleted() = runComposeUiTest {
        startServer().use { server ->
            server.apiKey = "sk-test"
            val activity = openPage(server, "Chat")
            onNodeWithText("Aufnehmen").performClick()
            // Permission is not granted yet, so tapping record must ask for RECORD_AUDIO alone;
            // the test grants it and delivers the result to the activity itself.
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions.single())
            shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            val recording = File(activity.cacheDir, "auri-walk.m4a")
            // 321 bytes go into the file the app records into, and the own line later reports
            // exactly that size.
            recording.writeBytes(ByteArray(321))
            onNodeWithText("Aufnahme beenden").performClick()
            waitForText("Du: 🎙 Sprachnotiz mit 321 Bytes")
            onNodeWithText("Was wolltest du mit der Sprachnotiz festhalten?").assertExists()
            // After a successful transcription the recording is deleted.
            assertFalse(recording.exists())
        }
    }

    @Test
    fun aVoiceNoteWithoutProviderKeyIsKeptAndExplained() = runComposeUiTest {
        startServer().use { server ->
            val activity = openPage(server, "Chat")
            shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
            onNodeWithText("Aufnehmen").performClick()
            val recording = File(activity.cacheDir, "auri-walk.m4a")
            recording.writeBytes(ByteArray(12))
            onNodeWithText("Aufnahme beenden").performClick()
            waitForText("Die Spracherkennung ist noch nicht eingerichtet", substring = true)
            // Without a key the file is kept, so it can be sent again with the retry button.
            assertTrue(recording.exists())
            onNodeWithText("Erneut senden").assertExists()
        }
    }
}
