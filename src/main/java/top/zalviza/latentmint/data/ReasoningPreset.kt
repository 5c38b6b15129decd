/*
 * Reasoning effort levels, each paired with its lowercase wireValue string.
 */
package top.zalviza.latentmint.data

enum class ReasoningPreset(val wireValue: String) {
    AUTO("auto"),
    FAST("fast"),
    BALANCED("balanced"),
    DEEP("deep"),
    MAX("max"),
}
