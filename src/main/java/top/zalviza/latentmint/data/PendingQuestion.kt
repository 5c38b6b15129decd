/*
 * Open question in a run, with its options and a free-form answer flag; questions defaults to
 * empty.
 */
package top.zalviza.latentmint.data

data class PendingQuestion(
    val runId: String,
    val questionId: String,
    val question: String,
    val options: List<String>,
    val allowFreeform: Boolean,
    val questions: List<QuestionItem> = emptyList(),
)
