package top.zalviza.latentmint.data

/**
 * Defaults mean no update is available; checkIntervalMs defaults to seven days.
 */
data class UpdateStatus(
    val available: Boolean = false,
    val mandatory: Boolean = false,
    val latestVersion: String = "",
    val notes: String = "",
    val publishedAt: String = "",
    val downloadUrl: String = "",
    val checkIntervalMs: Long = GatewayApi.DEFAULT_CHECK_INTERVAL_MS,
    val checkedAtMs: Long = 0L,
    val error: String = ""
)
