package top.zalviza.latentmint.data

/**
 * Every field is required; none has a default to fall back on.
 */
data class DeviceCapability(
    val id: String,
    val name: String,
    val displayName: String,
    val description: String,
    val sourceName: String,
    val sourceType: String,
    val enabled: Boolean
)
