/*
 * Switches between sign-in and the signed-in view purely on whether token is empty. The sign-in
 * button launches signIn with the states it may write (busy, error, token, owner, status), and the
 * view changes as soon as token becomes non-empty. In the signed-in view one AuriApi is built from
 * address and token and handed to whichever page the tab index picks. All pages share one busy
 * flag and one error line through the onBusy and onError callbacks, so the last writer wins. The
 * settings and live pages also move between tabs by setting the page index themselves.
 */
package industries.nowik.auri

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Tab titles in index order. The when block in App maps 0 to 3 to these pages and any other index
 * to the live page, so reordering this list needs the same change there.
 */
private val pages = listOf("Chat", "Bücher", "Status", "Modell", "Live")

/**
 * The app: sign-in, then the connection header, one busy indicator and error line, and the pages
 * on a tab row that stays locked while a live talk is active.
 */
@Composable
fun App() {
    // These states are remembered above the sign-in branch, so they survive the switch into and
    // out of the signed-in view. Clearing token brings the form back with the address and password
    // still filled in.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Starts with the https scheme already typed; signIn and AuriApi receive whatever the field
    // holds.
    val baseUrl = remember { mutableStateOf("https://") }
    val password = remember { mutableStateOf("") }
    val token = remember { mutableStateOf("") }
    val owner = remember { mutableStateOf("") }
    // One status text serves as the subtitle on the sign-in form and as the header after sign-in;
    // signIn and refreshSession are both handed it.
    val status = remember { mutableStateOf("Nicht verbunden") }
    val scope = rememberCoroutineScope()
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                // An empty token is the signed-out state; there is no separate flag for it.
                if (token.value.isEmpty()) {
                    Column(Modifier.fillMaxWidth().padding(22.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text("Auri", fontSize = 28.sp, fontWeight = FontWeight.Medium)
                        Text(status.value, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        OutlinedTextField(
                            baseUrl.value,
                            { baseUrl.value = it },
                            label = { Text("Serveradresse") },
                            modifier = Modifier.fillMaxWidth(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                            singleLine = true,
                        )
                        OutlinedTextField(
                            password.value,
                            { password.value = it },
                            label = { Text("Passwort") },
                            modifier = Modifier.fillMaxWidth(),
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                            singleLine = true,
                        )
                        // Disabled while busy is set or the password is empty.
                        Button(
                            onClick = { scope.launch { signIn(busy, error, baseUrl, password, token, owner, status) } },
                            enabled = !busy.value && password.value.isNotEmpty(),
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Anmelden") }
                        AppMessages(busy.value, error.value)
                    }
                } else {
                    // Keyed on address and token, so a new token builds a new AuriApi. The books
                    // and status pages key their remembered data and LaunchedEffects on api, so
                    // they drop old data and reload when it changes.
                    val api = remember(baseUrl.value, token.value) { AuriApi(baseUrl.value, token.value) }
                    // page and liveActive are remembered inside the signed-in branch, so leaving
                    // it and signing in again starts on the chat tab with no live talk marked.
                    var page by remember { mutableStateOf(0) }
                    var liveActive by remember { mutableStateOf(false) }
                    // Adapt the shared states to the callback form the pages take.
                    val onBusy: (Boolean) -> Unit = { busy.value = it }
                    val onError: (String?) -> Unit = { error.value = it }
                    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(status.value, Modifier.weight(1f), fontWeight = FontWeight.Medium)
                        TextButton(
                            onClick = { scope.launch { refreshSession(api, busy, error, owner, status) } },
                            enabled = !busy.value,
                        ) { Text("Aktualisieren") }
                    }
                    AppMessages(busy.value, error.value)
                    // Every tab is disabled while liveActive is true, which the live page reports
                    // through onActiveChange. The pages' own callbacks can still move page, e.g.
                    // the settings page's onOpenLive sets it to 4.
                    TabRow(selectedTabIndex = page) {
                        pages.forEachIndexed { index, name ->
                            Tab(selected = page == index, onClick = { page = index }, enabled = !liveActive, text = { Text(name) })
                        }
                    }
                    when (page) {
                        0 -> ChatPage(api, onBusy, onError)
                        1 -> BooksPage(api, onBusy, onError)
                        2 -> StatusPage(api, onBusy, onError)
                        // Settings gets no busy or error callbacks; it only switches tabs through
                        // its two lambdas.
                        3 -> ProviderSettingsPage(api, onOpenLive = { page = 4 }, onOpenStatus = { page = 2 })
                        else -> LiveConversationPage(api, onActiveChange = { liveActive = it }, onOpenSettings = { page = 3 })
                    }
                }
            }
        }
    }
}

/**
 * Shared by both branches: a full-width progress bar while busy, and the error text below only
 * when error is non-null. An empty string would still take a line.
 */
@Composable
private fun AppMessages(busy: Boolean, error: String?) {
    if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    error?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
}
