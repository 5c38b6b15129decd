/*
 * Holds a signed-in account's access and refresh tokens, the access token's expiry time and the
 * user's identity.
 */
package top.zalviza.latentmint.data

data class AccountSession(
    val accessToken: String,
    val refreshToken: String,
    val accessExpiresAt: Long,
    val email: String,
    val displayName: String,
)
