/*
 * Models a workflow preview as either Ready, holding resolved outputs, a chosen index, an optional
 * edit and video details, or Error with a message.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.workflow

sealed class MatchdayWorkflowPreview {
    abstract val actionId: String
    abstract val actionTitle: String

    data class Ready(
        override val actionId: String,
        override val actionTitle: String,
        val resolvedOutputs: List<String>,
        val selectedOutputIndex: Int,
        val editedOutput: String?,
        val video: MatchdayWorkflowPreviewVideo,
    ) : MatchdayWorkflowPreview() {
        /**
         * A non-null edit always wins over the list, and an out-of-range index gives an empty
         * string, e.g. index 3 with two outputs yields "".
         */
        val selectedOutputText: String
            get() = editedOutput ?: resolvedOutputs.getOrElse(selectedOutputIndex) { "" }
    }

    data class Error(
        override val actionId: String,
        override val actionTitle: String,
        val message: String,
    ) : MatchdayWorkflowPreview()
}
