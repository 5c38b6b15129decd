/*
 * Draws the bottom navigation bar from a fixed list of four sections, each with a label and icon.
 * The caller owns the selected section and gets taps through onSelect.
 */
package top.zalviza.latentmint

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

private data class NavigationDestination(
    val section: AppSection,
    val label: String,
    val icon: ImageVector,
)

/**
 * List order sets the order of tabs in the bar, and a section not listed here gets no tab.
 */
private val destinations = listOf(
    NavigationDestination(AppSection.CHAT, "对话", Icons.Default.Email),
    NavigationDestination(AppSection.HISTORY, "历史", Icons.Default.List),
    NavigationDestination(AppSection.DEVICES, "设备", Icons.Default.Build),
    NavigationDestination(AppSection.SETTINGS, "设置", Icons.Default.Settings),
)

@Composable
internal fun LatentmintBottomBar(current: AppSection, onSelect: (AppSection) -> Unit) {
    NavigationBar {
        destinations.forEach { d ->
            NavigationBarItem(
                selected = current == d.section,
                onClick = { onSelect(d.section) },
                icon = { Icon(d.icon, contentDescription = null) },
                label = { Text(d.label) },
            )
        }
    }
}
