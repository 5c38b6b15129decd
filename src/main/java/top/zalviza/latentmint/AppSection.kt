/*
 * The four top-level tabs that LatentmintApp switches between by section.
 */
package top.zalviza.latentmint

enum class AppSection { CHAT, HISTORY, DEVICES, SETTINGS }
