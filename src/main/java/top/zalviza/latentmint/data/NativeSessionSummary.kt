/*
 * Read-only summary of one native session, in which every field, expiry included, is a string.
 */
package top.zalviza.latentmint.data

data class NativeSessionSummary(
    val id: String,
    val client: String,
    val device: String,
    val expiresAt: String,
)
