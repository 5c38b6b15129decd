package top.zalviza.latentmint.data

/**
 * Defaults mean no update is available; checkIntervalMs defaults to seven days, 604,800,000 ms.
 */
data class UpdateStatus(
    val available: Boolean = false,
    val mandatory: Boolean = false,
    val latestVersion: String = "",
    val notes: String = "",
    val publishedAt: String = "",
    val downloadUrl: String = "",
    val checkIntervalMs: Long = 7 * 24 * 60 * 60 * 1000L,
    val checkedAtMs: Long = 0L,
    val error: String = ""
)
