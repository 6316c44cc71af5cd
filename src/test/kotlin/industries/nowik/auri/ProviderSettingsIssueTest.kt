/*
 * Unit-tests providerSettingsIssue, which returns null for input that may be saved or else the
 * message of a broken rule, and providerSecretMayBeSent. Each assertion changes one field of a
 * valid baseline, or two where the second lifts the block the first causes.
 */
package industries.nowik.auri

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/**
 * The rules that block a provider settings save.
 */
class ProviderSettingsIssueTest {
    /**
     * Passes every rule: an allowed model that needs no extra approval, a configured key, capped
     * spending with a positive limit and the hard limit confirmed.
     */
    private val valid = ProviderSettingsInput(
        model = "gpt-6-luna",
        allowedModels = setOf("gpt-6-luna", "gpt-6-sol"),
        apiKey = "",
        keyConfigured = true,
        enabled = true,
        spendMode = "capped",
        dailyLimit = "5",
        hardLimitConfirmed = true,
        paidUsageApproved = false,
        premiumModelApproved = false,
    )

    @Test
    fun eachRuleBlocksWithItsOwnText() {
        assertNull(providerSettingsIssue(valid))
        assertEquals("Dieses Modell ist nicht freigegeben.", providerSettingsIssue(valid.copy(model = "gpt-5")))
        assertEquals("GPT-6 Sol braucht eine eigene Freigabe.", providerSettingsIssue(valid.copy(model = "gpt-6-sol")))
        assertNull(providerSettingsIssue(valid.copy(model = "gpt-6-sol", premiumModelApproved = true)))
        assertEquals("Wähle einen gültigen Kostenmodus.", providerSettingsIssue(valid.copy(spendMode = "frei")))
        assertEquals("Hinterlege zuerst einen API-Schlüssel.", providerSettingsIssue(valid.copy(keyConfigured = false)))
        assertNull(providerSettingsIssue(valid.copy(keyConfigured = false, apiKey = "sk-neu")))
        // With external calls off, neither the hard-limit confirmation nor a daily limit is
        // required.
        assertNull(providerSettingsIssue(valid.copy(enabled = false, hardLimitConfirmed = false, dailyLimit = "")))
        assertEquals(
            "Bestätige, dass externe Modellaufrufe Kosten verursachen und hier keine feste Tagesobergrenze gilt.",
            providerSettingsIssue(valid.copy(spendMode = "observe")),
        )
        assertNull(providerSettingsIssue(valid.copy(spendMode = "observe", paidUsageApproved = true)))
        assertEquals("Bestätige das Ausgabenlimit im Anbieterprojekt.", providerSettingsIssue(valid.copy(hardLimitConfirmed = false)))
        // Empty, a bare dot, zero and a negative limit are all refused with the same text.
        listOf("", ".", "0", "-1").forEach {
            assertEquals("Gib ein Tageslimit größer als 0 ein.", providerSettingsIssue(valid.copy(dailyLimit = it)))
        }
    }

    @Test
    fun secretsGoOnlyOverHttps() {
        // The scheme is matched ignoring case and surrounding spaces; plain http is refused.
        assertEquals(true, providerSecretMayBeSent(" HTTPS://auri.example "))
        assertEquals(false, providerSecretMayBeSent("http://auri.example"))
    }
}
