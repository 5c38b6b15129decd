/*
 * Attachment categories, each paired with the lowercase string used as its wire value.
 */
package top.zalviza.latentmint.data

enum class ChatAttachmentKind(
    val wireValue: String,
) {
    IMAGE("image"),
    FILE("file"),
}
