/*
 * Listing entry for a device: its identity, mode, online flag and an integer capabilities field.
 */
package top.zalviza.latentmint.data

data class DeviceSummary(
    val id: String,
    val name: String,
    val mode: String,
    val online: Boolean,
    val capabilities: Int
)
