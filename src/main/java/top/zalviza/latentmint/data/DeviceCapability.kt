/*
 * Describes one capability of a device, with its source and an enabled flag.
 */
package top.zalviza.latentmint.data

data class DeviceCapability(
    val id: String,
    val name: String,
    val displayName: String,
    val description: String,
    val sourceName: String,
    val sourceType: String,
    val enabled: Boolean
)
