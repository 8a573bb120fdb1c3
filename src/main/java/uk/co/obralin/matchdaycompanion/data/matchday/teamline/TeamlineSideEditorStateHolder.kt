/*
 * Keeps the draft for one side while it is being edited, along with the teamline it was loaded
 * from and any error message to show. begin() loads the match and starts a draft, and
 * updateDraft() replaces the draft after each edit. save() checks shirt numbers before the
 * repository writes the side. A successful save ends editing and makes the returned teamline the
 * new comparison source, while cancel() simply drops the draft.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.teamline

import uk.co.obralin.matchdaycompanion.data.MatchdayTeamlineRepository

/** UI-agnostic state holder for editing and saving one side's draft. */
class TeamlineSideEditorStateHolder(
    private val repository: MatchdayTeamlineRepository,
) {
    var draft: TeamlineSideDraft? = null
        private set
    var validationMessage: String? = null
        private set
    /**
     * isDirty compares the draft against this snapshot, which is replaced in begin() and after
     * each successful save.
     */
    private var source: MatchTeamline = MatchTeamline.empty()

    val isEditing: Boolean get() = draft != null

    val isDirty: Boolean
        get() = draft?.isDirtyComparedTo(source) ?: false

    fun begin(side: TeamlineSide, matchId: String): TeamlineSideDraft {
        require(matchId.isNotBlank()) { "Active match required" }
        val loaded = repository.loadForMatch(matchId)
        source = loaded
        validationMessage = null
        draft = TeamlineSideDraft.from(loaded, side).copy(matchId = matchId)
        return draft!!
    }

    fun updateDraft(next: TeamlineSideDraft) {
        draft = next
        validationMessage = null
    }

    fun save(): Result<MatchTeamline> {
        val current = draft ?: return Result.failure(IllegalStateException("No draft"))
        when (val shirtValidation = TeamlineSideDraftValidator.validateShirts(current)) {
            is TeamlineShirtValidation.Invalid -> {
                validationMessage =
                    "Shirt number in slot ${shirtValidation.slotNumber} must be blank or 1–99."
                return Result.failure(IllegalArgumentException(validationMessage))
            }
            TeamlineShirtValidation.Ok -> Unit
        }
        val result = repository.updateSide(current.matchId, current)
        if (result.isSuccess) {
            draft = null
            validationMessage = null
            source = result.getOrThrow()
        } else {
            // On failure the draft is kept so the user can retry, and the message falls back to a
            // generic text when the exception has no message.
            validationMessage = result.exceptionOrNull()?.message ?: "Could not save teamline."
        }
        return result
    }

    fun cancel() {
        draft = null
        validationMessage = null
    }
}
