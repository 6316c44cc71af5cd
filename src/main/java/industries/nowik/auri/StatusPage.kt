/*
 * Shows the provider's model, spending and limits from an ApiStatus, plus one card per office
 * where a task can be submitted. Offices and status are loaded by refreshOffices on entry and from
 * the button, into states keyed on api. Each OfficeCard keeps its own input and last task result
 * and submits through submitOfficeTask, then shows the status and result fields of the returned
 * JSON. refresh at the end loads the same two states and writes them only when both requests
 * succeed.
 */
package industries.nowik.auri

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Locale

/**
 * Provider status and the offices, each of which takes a task.
 */
@Composable
fun StatusPage(api: AuriApi, onBusy: (Boolean) -> Unit, onError: (String?) -> Unit) {
    val scope = rememberCoroutineScope()
    val offices = remember(api) { mutableStateOf<List<Office>>(emptyList()) }
    // Initial value shown until a load succeeds, and kept if it fails: external calls off, no
    // limits, zero spending and the given mode text.
    val providerStatus = remember(api) { mutableStateOf(ApiStatus("unbekannt", false, null, null, 0.0, 0.0, "capped")) }
    LaunchedEffect(api) { refreshOffices(onBusy, onError, api, offices, providerStatus) }
    val status = providerStatus.value
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 22.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Status", fontSize = 21.sp, fontWeight = FontWeight.Medium)
        Text("Textmodell: ${status.textModel}")
        Text(if (status.externalCallsEnabled) "Externe Modellaufrufe eingeschaltet" else "Externe Modellaufrufe ausgeschaltet")
        // The limit lines appear only when the server sends them. The first dollar sign is literal
        // and the template follows, so 12.5 shows as $12.50.
        status.dailyLimitUsd?.let { Text("Tageslimit: $${usd(it, 2)}") }
        status.remainingUsd?.let { Text("Verbleibend heute: $${usd(it, 2)}") }
        // Spending uses four digits so that sub-cent costs stay visible: 0.00034 shows as $0.0003.
        Text("Ausgaben: $${usd(status.spentTodayUsd, 4)} heute · $${usd(status.spentMonthUsd, 4)} diesen Monat")
        Text("Kostenmodus: ${status.spendMode}")
        OutlinedButton(onClick = { scope.launch { refreshOffices(onBusy, onError, api, offices, providerStatus) } }) {
            Text("Status aktualisieren")
        }
        Text("Büros", fontWeight = FontWeight.Medium)
        offices.value.forEach { office -> OfficeCard(api, office, onBusy, onError) }
    }
}

@Composable
private fun OfficeCard(api: AuriApi, office: Office, onBusy: (Boolean) -> Unit, onError: (String?) -> Unit) {
    val scope = rememberCoroutineScope()
    // Keyed on office.id, so if a refresh puts a different office in this card's position, input
    // and result start empty instead of carrying over.
    val input = remember(office.id) { mutableStateOf("") }
    val taskResult = remember(office.id) { mutableStateOf<JSONObject?>(null) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(15.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text(office.purpose, fontWeight = FontWeight.Medium)
            Text("${office.id} · Version ${office.version} · ${office.status}", fontSize = 13.sp)
            Text("Daten: ${office.dataScope}", fontSize = 13.sp)
            Text("Kann: ${office.capabilities.joinToString()}", fontSize = 13.sp)
            OutlinedTextField(input.value, { input.value = it }, label = { Text("Auftrag an ${office.id}") }, modifier = Modifier.fillMaxWidth())
            Button(
                onClick = { scope.launch { submitOfficeTask(onBusy, onError, api, office, input.value.trim(), taskResult) } },
                enabled = input.value.isNotBlank(),
            ) { Text("Auftrag übergeben") }
            // optString gives an empty string for a missing field, so a task with a status but no
            // result shows the status, a colon and nothing after it.
            taskResult.value?.let { task ->
                Text("${task.optString("status")}: ${task.optString("result")}", color = MaterialTheme.colorScheme.primary, fontSize = 13.sp)
            }
        }
    }
}

/**
 * Locale.US fixes the decimal point, so 1.5 with two digits is 1.50 on every device, never 1,50.
 */
private fun usd(value: Double, digits: Int) = String.format(Locale.US, "%.${digits}f", value)

/**
 * Loads offices and provider status together; a failure keeps what was shown.
 */
internal suspend fun refresh(
    onBusy: (Boolean) -> Unit,
    onError: (String?) -> Unit,
    api: AuriApi,
    offices: MutableState<List<Office>>,
    providerStatus: MutableState<ApiStatus>,
) {
    // Clears the error first so an earlier message does not stay next to fresh data; busy is
    // cleared in finally, including on cancellation.
    onBusy(true)
    onError(null)
    try {
        // The two requests run one after the other, and both states are written only after both
        // succeed. A failing status call therefore keeps the old offices as well.
        val loadedOffices = api.offices()
        val loadedStatus = api.status()
        offices.value = loadedOffices
        providerStatus.value = loadedStatus
    } catch (e: CancellationException) {
        // Cancellation is rethrown without reporting an error.
        throw e
    } catch (e: Exception) {
        onError(e.message ?: "Status konnte nicht geladen werden.")
    } finally {
        onBusy(false)
    }
}
