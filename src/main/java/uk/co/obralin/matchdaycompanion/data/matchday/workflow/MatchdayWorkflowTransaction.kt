/*
 * Pairs a match id, action id and teamline fingerprint in one record.
 */
package uk.co.obralin.matchdaycompanion.data.matchday.workflow

import java.util.UUID

/**
 * Leaving out id gives each new instance a fresh random UUID string.
 */
data class MatchdayWorkflowTransaction(
    val id: String = UUID.randomUUID().toString(),
    val matchId: String,
    val actionId: String,
    val teamlineFingerprint: String
)
