/*
 * Pairs an SDP answer text with a session identifier string.
 */
package industries.nowik.auri

data class LiveSdpAnswer(val sessionId: String, val sdp: String)
