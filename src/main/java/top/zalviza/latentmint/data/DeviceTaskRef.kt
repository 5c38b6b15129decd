/*
 * Holds the four string identifiers that locate one device task: agent, device name, run and
 * conversation.
 */
package top.zalviza.latentmint.data

data class DeviceTaskRef(
    val agentId: String,
    val deviceName: String,
    val deviceRunId: String,
    val deviceConversationId: String,
)
