/*
 * Three-state flag that keeps UNKNOWN apart from a confirmed UNSUPPORTED.
 */
package top.zalviza.latentmint.data

enum class FeatureAvailability { UNKNOWN, UNSUPPORTED, SUPPORTED }
