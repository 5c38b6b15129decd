/*
 * Draft answer: answerText gives the trimmed custom text when useCustom is set, otherwise the
 * choice, or empty if none.
 */
package top.zalviza.latentmint

data class QuestionAnswerDraft(
    val choice: String? = null,
    val custom: String = "",
    val useCustom: Boolean = false,
) {
    val answerText: String
        get() = if (useCustom) custom.trim() else choice.orEmpty()
}
