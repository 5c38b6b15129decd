package top.zalviza.latentmint.data

/**
 * Each kind carries its lowercase string form in wireValue.
 */
enum class ChatAttachmentKind(
    val wireValue: String,
) {
    IMAGE("image"),
    FILE("file"),
}
