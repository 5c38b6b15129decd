package top.zalviza.latentmint

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private to this file, so only code here can build destinations.
 */
private data class NavigationDestination(
    val section: AppSection,
    val label: String,
    val icon: ImageVector,
)
