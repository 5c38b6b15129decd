/*
 * Pairs a verifier string with a state string while an authorization is pending.
 */
package top.zalviza.latentmint.data

data class PendingAuthorization(
    val verifier: String,
    val state: String,
)
