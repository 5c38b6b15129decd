/*
 * Decides whether GatewayEndpoint appends a /gateway path to its base URL.
 */
package top.zalviza.latentmint.data

enum class GatewayMode { CLOUD, SELF_HOSTED }
