/*
 * Describes where the gateway lives and derives its base addresses from mode and URL. Build it
 * through cloud() or selfHosted(), which trims and checks user input.
 */
package top.zalviza.latentmint.data

data class GatewayEndpoint(
    val mode: GatewayMode = GatewayMode.CLOUD,
    val baseUrl: String = CLOUD_BASE,
) {
    val publicBase: String get() = baseUrl.trimEnd('/')
    val gatewayBase: String get() = if (mode == GatewayMode.CLOUD) "$publicBase/gateway" else publicBase

    companion object {
        const val CLOUD_BASE = "https://gateway.example"

        fun cloud() = GatewayEndpoint(GatewayMode.CLOUD, CLOUD_BASE)

        fun selfHosted(rawUrl: String): GatewayEndpoint {
            val trimmed = rawUrl.trim().trimEnd('/')
            require(trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
                "网关地址必须以 http:// 或 https:// 开头"
            }
            require(trimmed.length > 8) { "网关地址不完整" }
            return GatewayEndpoint(GatewayMode.SELF_HOSTED, trimmed)
        }
    }
}
