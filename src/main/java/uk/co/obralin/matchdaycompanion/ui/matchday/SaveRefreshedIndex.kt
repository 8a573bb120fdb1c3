/*
 * Saves an index through the repository; refreshAssetIndex calls this on the IO dispatcher.
 */
package uk.co.obralin.matchdaycompanion.ui.matchday

import uk.co.obralin.matchdaycompanion.data.ImportedAssetIndex
import uk.co.obralin.matchdaycompanion.data.ImportedAssetIndexRepository

fun saveRefreshedIndex(repository: ImportedAssetIndexRepository, index: ImportedAssetIndex) {
    repository.saveIndex(index)
}
