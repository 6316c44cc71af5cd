/*
 * Forwards every argument unchanged and in order to refresh and returns whatever that call
 * returns.
 */
package industries.nowik.auri

import androidx.compose.runtime.MutableState

internal suspend fun refreshOffices(
    onBusy: (Boolean) -> Unit,
    onError: (String?) -> Unit,
    api: AuriApi,
    offices: MutableState<List<Office>>,
    providerStatus: MutableState<ApiStatus>,
) = refresh(onBusy, onError, api, offices, providerStatus)
