/*
 * Renders the provider settings screen. It loads the stored settings and usage once per api
 * instance and copies them into local editable state. Each recomposition re-checks those edits
 * through providerSettingsIssue. On save or delete, the server's response becomes the new baseline
 * and the typed key is cleared. Edits that change cost exposure (model, enabled flag, spend mode)
 * reset the matching approval checkbox, so consent has to be given again after each such change.
 * SettingsCard and ConfirmRow are private layout helpers used by this screen.
 */
package industries.nowik.auri

import android.app.Activity
import android.view.WindowManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Stateless toward callers: navigation leaves through onOpenLive and onOpenStatus, and all reads
 * and writes go through api.
 */
@Composable
fun ProviderSettingsPage(api: AuriApi, onOpenLive: () -> Unit, onOpenStatus: () -> Unit) {
    // Keyed on api, so a new api instance resets these to null while LaunchedEffect(api) fetches
    // again; the other fields are not keyed and are simply overwritten by the load.
    var settings by remember(api) { mutableStateOf<ProviderSettings?>(null) }
    var usage by remember(api) { mutableStateOf<ApiStatus?>(null) }
    // These defaults are never visible, because the form only renders once settings is non-null,
    // and by then the load has overwritten them.
    var assistantName by remember { mutableStateOf("Alma Winter") }
    var apiKey by remember { mutableStateOf("") }
    var enabled by remember { mutableStateOf(false) }
    var model by remember { mutableStateOf("gpt-6-luna") }
    var spendMode by remember { mutableStateOf("observe") }
    var dailyLimit by remember { mutableStateOf("") }
    var hardLimitConfirmed by remember { mutableStateOf(false) }
    // The two approval flags are neither loaded nor sent to the server, so they start false on
    // every visit and have to be ticked again before validation can pass.
    var paidUsageApproved by remember { mutableStateOf(false) }
    var premiumModelApproved by remember { mutableStateOf(false) }
    // Starts true so the spinner is shown before the first effect has run.
    var loading by remember { mutableStateOf(true) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // When the context is not an Activity, activity is null and the secure-flag calls below become
    // no-ops.
    val activity = context as? Activity
    val scope = rememberCoroutineScope()
    // Keep this screen out of screenshots and recents while a key can be typed; forget the typed key on leave.
    DisposableEffect(activity) {
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        onDispose {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            // Resetting the key here means a saved-but-unsent key does not survive recomposition
            // state after the screen leaves.
            apiKey = ""
        }
    }
    // Runs on first composition and again whenever api changes; it is cancelled when the page
    // leaves composition.
    LaunchedEffect(api) {
        loading = true
        try {
            val loaded = api.providerSettings()
            // A usage failure is swallowed to null, so the cost card just omits the spend line.
            // Usage is only requested after providerSettings succeeded, because a throw there
            // jumps straight to catch.
            usage = runCatching { api.status() }.getOrNull()
            settings = loaded
            assistantName = loaded.assistantName
            enabled = loaded.enabled
            model = loaded.model
            spendMode = loaded.spendMode
            // Locale.US forces a dot separator, matching the input filter that turns commas into
            // dots; for example 5.0 becomes "5.00", and null becomes an empty field.
            dailyLimit = loaded.dailyLimitUsd?.let { String.format(Locale.US, "%.2f", it) }.orEmpty()
            hardLimitConfirmed = loaded.projectHardLimitConfirmed
            error = null
        } catch (failure: Exception) {
            // settings stays null on failure, so the when below falls through to the error-only
            // branch.
            error = failure.message ?: "Modelleinstellungen konnten nicht geladen werden."
        }
        // Placed after the try/catch so the spinner is cleared on success and on caught failure
        // alike.
        loading = false
    }
    // Converted to a set for the validator; empty while nothing is loaded.
    val allowedModels = settings?.allowedModels?.toSet().orEmpty()
    // Null both when the input is valid and when settings is not loaded yet. For that reason the
    // save button additionally checks settings != null. A non-null result is the message shown and
    // the reason save is refused.
    val validation = settings?.let {
        providerSettingsIssue(
            ProviderSettingsInput(
                model = model,
                allowedModels = allowedModels,
                apiKey = apiKey,
                keyConfigured = it.configured,
                enabled = enabled,
                spendMode = spendMode,
                dailyLimit = dailyLimit,
                hardLimitConfirmed = hardLimitConfirmed,
                paidUsageApproved = paidUsageApproved,
                premiumModelApproved = premiumModelApproved,
            )
        )
    }
    // Vertical scrolling keeps the long form reachable on small screens and with the keyboard
    // open.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 22.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(13.dp),
    ) {
        Text("Modell & Anbieter", color = MaterialTheme.colorScheme.onSurface, fontSize = 21.sp, fontWeight = FontWeight.Medium)
        Text("Auri API · verschlüsselt verbunden", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        // loading is tested first, so a reload hides the form even if older settings are still
        // held.
        when {
            loading -> CircularProgressIndicator()
            settings != null -> {
                SettingsCard {
                    Text("Assistentin", fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(7.dp))
                    // Input past 60 characters is rejected whole, not truncated: pasting 61
                    // characters leaves the previous name unchanged.
                    OutlinedTextField(assistantName, { if (it.length <= 60) assistantName = it }, label = { Text("Name") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                }
                SettingsCard {
                    Text("Textmodell", fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(4.dp))
                    // The !! relies on this branch only running while settings is non-null; a
                    // delegated var cannot be smart-cast.
                    Text(if (settings!!.configured) "API-Schlüssel auf Auri hinterlegt" else "Noch kein API-Schlüssel hinterlegt", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                    settings!!.allowedModels.forEach { item ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Picking any model, even the same one again, clears the premium
                            // approval.
                            RadioButton(selected = model == item, onClick = { model = item; premiumModelApproved = false })
                            Column {
                                // Only that one id gets a friendly label and the cheaper hint;
                                // every other allowed id shows its raw name and the higher-cost
                                // hint.
                                Text(if (item == "gpt-6-luna") "GPT-6 Luna" else item, fontWeight = FontWeight.Medium)
                                Text(if (item == "gpt-6-luna") "Alltag · günstigeres Textmodell" else "Leistungsstärker · höhere Kosten", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                            }
                        }
                    }
                    // The extra confirmation appears only for this id; its flag feeds
                    // premiumModelApproved into the validator.
                    if (model == "gpt-6-sol") {
                        ConfirmRow("Ich wähle GPT-6 Sol bewusst trotz höherer Kosten.", premiumModelApproved) { premiumModelApproved = it }
                    }
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        apiKey,
                        { if (it.length <= 512) apiKey = it },
                        label = { Text(if (settings!!.configured) "OpenAI-Projektschlüssel ersetzen (optional)" else "OpenAI-Projektschlüssel") },
                        modifier = Modifier.fillMaxWidth(),
                        supportingText = { Text("Wird nur verschlüsselt an Auri übertragen.") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password),
                        singleLine = true,
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Toggling the switch in either direction clears paidUsageApproved.
                        Checkbox(enabled, { enabled = it; paidUsageApproved = false })
                        Text("Externe Modellaufrufe einschalten", fontSize = 14.sp)
                    }
                }
                SettingsCard {
                    Text("Kostenmodus", fontWeight = FontWeight.Medium)
                    usage?.let { status ->
                        val spent = String.format(Locale.US, "%.4f", status.spentTodayUsd)
                        val month = String.format(Locale.US, "%.4f", status.spentMonthUsd)
                        Text("Bisher erfasst: $$spent heute · $$month diesen Monat. Anbieterangaben können abweichen.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Each mode clears the other mode's confirmation: capped clears the
                        // no-limit approval, and observe clears the hard-limit confirmation.
                        RadioButton(spendMode == "capped", { spendMode = "capped"; paidUsageApproved = false })
                        Text("Mit Tagesgrenze", fontSize = 14.sp)
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(spendMode == "observe", { spendMode = "observe"; hardLimitConfirmed = false })
                        Text("Verbrauch beobachten", fontSize = 14.sp)
                    }
                    if (spendMode == "capped") {
                        OutlinedTextField(
                            dailyLimit,
                            {
                                // Accepts digits with at most one separator and up to two
                                // decimals, within nine characters. For example, "12,5" is stored
                                // as "12.5", "1.234" is rejected, and the empty string is
                                // accepted. A rejected keystroke keeps the prior value.
                                if (it.length <= 9 && it.matches(Regex("[0-9]*([.,][0-9]{0,2})?"))) {
                                    dailyLimit = it.replace(',', '.')
                                }
                            },
                            label = { Text("Tagesobergrenze in US-Dollar") },
                            modifier = Modifier.fillMaxWidth(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            singleLine = true,
                        )
                        // This flag is sent to the server on save, unlike the two local approvals.
                        ConfirmRow("Ich habe im OpenAI-Projekt eine harte Tagesgrenze eingerichtet.", hardLimitConfirmed) { hardLimitConfirmed = it }
                        Text("Auris Grenze ergänzt die Grenze im Anbieterprojekt; nur die Anbietergrenze stoppt Kosten zuverlässig.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    } else {
                        Text("Ohne feste Tagesobergrenze. Anbieteraufrufe können weiter Kosten verursachen, bis du sie abschaltest.", color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                        ConfirmRow("Ich erlaube kostenpflichtige externe Modellaufrufe ohne feste Tagesobergrenze.", paidUsageApproved) { paidUsageApproved = it }
                    }
                }
                SettingsCard {
                    Text("Live mit ${settings!!.assistantName}", fontWeight = FontWeight.Medium)
                    Text("${settings!!.liveModel} · ${if (settings!!.liveEnabled) "aktiviert" else "nicht aktiviert"}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                    Text(
                        "Live-Sprachsitzungen werden mindestens 15 Sekunden berechnet; dieser Anteil wird in die laufende Sitzungsdauer eingerechnet. Die Kostenzahl ist eine Schätzung, keine Anbieterrechnung.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                    )
                    // The price line appears only when a start cost is present. A missing
                    // per-minute rate prints as 0.00; a start of 0.0125 prints as 0.0125.
                    settings!!.liveInitializationUsd?.let { start ->
                        val startText = String.format(Locale.US, "%.4f", start)
                        val minuteText = String.format(Locale.US, "%.2f", settings!!.liveUsdPerMinute ?: 0.0)
                        Text("Startanteil ca. $$startText · danach ca. $$minuteText/Min.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    }
                    OutlinedButton(onClick = onOpenLive, modifier = Modifier.fillMaxWidth()) { Text("Live-Sitzung öffnen") }
                }
                OutlinedButton(onClick = onOpenStatus, modifier = Modifier.fillMaxWidth()) { Text("Status öffnen") }
                notice?.let { Text(it, color = MaterialTheme.colorScheme.primary, fontSize = 13.sp) }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
                // Shown live as the user edits, before save is pressed.
                if (validation != null) Text(validation, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                // The click checks in order: validation message, then transport capability, and
                // only then launches the save.
                Button(
                    onClick = {
                        if (validation != null) {
                            error = validation
                        } else if (!api.canUpdateProviderSettingsSecurely()) {
                            error = "Anbieterschlüssel können nur über HTTPS übertragen werden."
                        } else {
                            // The scope belongs to this composition, so leaving the page cancels
                            // an in-flight save.
                            scope.launch {
                                saving = true
                                error = null
                                notice = null
                                try {
                                    // The key is sent as typed, including empty. A blank daily
                                    // limit becomes null, otherwise it is parsed. The limit is not
                                    // cleared on switching to observe, so a leftover value is
                                    // still sent.
                                    val saved = api.saveProviderSettings(
                                        assistantName.trim(),
                                        apiKey,
                                        enabled,
                                        model,
                                        spendMode,
                                        dailyLimit.takeIf { it.isNotBlank() }?.toDouble(),
                                        hardLimitConfirmed,
                                    )
                                    // Adopting the server's values means any normalisation done on
                                    // save shows up in the form.
                                    settings = saved
                                    assistantName = saved.assistantName
                                    apiKey = ""
                                    enabled = saved.enabled
                                    model = saved.model
                                    spendMode = saved.spendMode
                                    // Same two-decimal Locale.US formatting as the initial load.
                                    dailyLimit = saved.dailyLimitUsd?.let { "%.2f".format(Locale.US, it) }.orEmpty()
                                    // The wording follows the saved enabled flag, not the local
                                    // one.
                                    notice = if (saved.enabled) "Modelleinstellungen gespeichert." else "Gespeichert. Externe Modellaufrufe bleiben deaktiviert."
                                } catch (failure: Exception) {
                                    error = failure.message ?: "Speichern fehlgeschlagen."
                                } finally {
                                    saving = false
                                }
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !saving && !loading && settings != null,
                ) { Text(if (saving) "Speichert …" else "Einstellungen sicher speichern") }
                // Deleting is offered only while the server reports a key as configured.
                if (settings?.configured == true) {
                    // Disabled during a save or delete so the two requests cannot overlap from
                    // here.
                    OutlinedButton(onClick = { confirmDelete = true }, modifier = Modifier.fillMaxWidth(), enabled = !saving) {
                        Text("Anbieterschlüssel löschen")
                    }
                }
            }
            // Without loaded settings only the load error is shown; opening the page again retries.
            else -> error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
        }
        Spacer(Modifier.height(12.dp))
    }
    // Rendered outside the Column so the dialog overlays the whole page.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Anbieterschlüssel löschen?") },
            text = { Text("Der Schlüssel wird von Auri entfernt. Externe Modellaufrufe werden deaktiviert.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    scope.launch {
                        // Shares the saving flag with save, which disables both buttons during the
                        // delete.
                        saving = true
                        error = null
                        notice = null
                        try {
                            // Only settings, enabled and the key are refreshed from the response.
                            // Model, spend mode and limit keep their local edits, while the new
                            // configured value decides whether the delete button remains.
                            val saved = api.deleteProviderSettings()
                            settings = saved
                            enabled = saved.enabled
                            apiKey = ""
                            notice = "Anbieterschlüssel wurde gelöscht."
                        } catch (failure: Exception) {
                            error = failure.message ?: "Löschen fehlgeschlagen."
                        } finally {
                            saving = false
                        }
                    }
                }) { Text("Löschen") }
            },
            dismissButton = { TextButton({ confirmDelete = false }) { Text("Abbrechen") } },
        )
    }
}

/**
 * Wraps a section in a large-shaped surface card with padded, evenly spaced column content.
 */
@Composable
private fun SettingsCard(content: @Composable () -> Unit) {
    Card(shape = MaterialTheme.shapes.large, colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Column(Modifier.fillMaxWidth().padding(15.dp), verticalArrangement = Arrangement.spacedBy(5.dp), content = { content() })
    }
}

/**
 * Stateless checkbox with a label: the caller owns checked and updates it in onCheckedChange.
 */
@Composable
private fun ConfirmRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, onCheckedChange)
        Text(label, fontSize = 12.sp, lineHeight = 16.sp)
    }
}
