package uk.co.obralin.matchdaycompanion.data

/** Read-only visibility diagnostic for a document file in a directory. */
data class DocumentFileVisibilityDiagnostic(
    val treeUri: String,
    val directoryName: String,
    val fileName: String,
    val visible: Boolean,
    val canWrite: Boolean? = null,
    val documentUri: String? = null,
)
