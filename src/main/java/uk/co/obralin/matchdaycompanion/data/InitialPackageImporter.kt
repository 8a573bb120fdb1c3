package uk.co.obralin.matchdaycompanion.data

import android.content.Context
import android.provider.MediaStore
import java.io.BufferedInputStream
import java.io.InputStream
import java.time.Instant
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uk.co.obralin.matchdaycompanion.BuildConfig

/**
 * Installs an already validated package in order: each asset, then the asset index, then the
 * active match package.
 */
class InitialPackageImporter(private val context: Context) {
    private val mediaInstaller = MediaAssetInstaller(context)
    private val privateInstaller = PrivateAssetInstaller(context)
    private val indexRepository = ImportedAssetIndexRepository(context)
    private val activeMatchRepository = ActiveMatchRepository(context)
    private val zipSourcePreparer = ZipSourcePreparer(context)

    suspend fun install(
        validatedPackage: ValidatedInitialPackage,
        onProgress: suspend (ImportProgress) -> Unit
    ): ImportOutcome = withContext(Dispatchers.IO) {
        onProgress(ImportProgress(ImportProgressStep.INSTALLING_CONFIGURATION))

        // One timestamp for the whole import, shared by every asset and the index, in ISO-8601
        // form from Instant.toString.
        val importedAt = Instant.now().toString()
        val installedAssets = mutableListOf<ImportedAsset>()
        var imagesInstalled = 0
        var videosInstalled = 0
        var privateFilesInstalled = 0

        try {
            // Progress is reported before each entry is installed and counts from 1, so with 10
            // entries the first report is 1/10.
            validatedPackage.entriesToInstall.forEachIndexed { index, entry ->
                onProgress(
                    ImportProgress(
                        step = progressStepFor(entry.assetType),
                        completed = index + 1,
                        total = validatedPackage.entriesToInstall.size
                    )
                )

                // Scan the archive for this entry and install it straight from the zip stream.
                val asset = ZipInputStream(BufferedInputStream(validatedPackage.zipFile.inputStream())).use { zipInputStream ->
                    var foundAsset: ImportedAsset? = null
                    // The archive is reopened and read from the start for every entry, and only
                    // non-directory entries can match.
                    while (true) {
                        val zipEntry = zipInputStream.nextEntry ?: break
                        if (!zipEntry.isDirectory && AssetStoragePaths.normalizeZipPath(zipEntry.name) == entry.zipRelativePath) {
                            val normalizedPath = AssetStoragePaths.normalizeZipPath(zipEntry.name)
                                ?: continue
                            val asset = installAsset(
                                zipRelativePath = normalizedPath,
                                input = zipInputStream,
                                assetType = entry.assetType,
                                importedAt = importedAt
                            )

                            when (entry.assetType) {
                                AssetMediaType.IMAGE -> if (asset != null) imagesInstalled++
                                AssetMediaType.VIDEO -> if (asset != null) videosInstalled++
                                AssetMediaType.PRIVATE -> if (asset != null) privateFilesInstalled++
                            }
                            // The loop stops at the first match even when installing it fails, so
                            // later entries with the same path are never tried.
                            if (asset != null) foundAsset = asset
                            break
                        }
                        zipInputStream.closeEntry()
                    }
                    foundAsset
                }

                // Returning here leaves the asset index and the active match package unsaved.
                // Assets already installed by earlier entries stay where they were written.
                if (asset == null) {
                    zipSourcePreparer.deleteTemporaryZip(validatedPackage.zipFile)
                    return@withContext ImportOutcome.Failure(
                        "${AssetStoragePaths.displayNameFor(entry.zipRelativePath)} could not be installed. Import has stopped before configuration was updated."
                    )
                }

                installedAssets += asset
                AssetMediaStoreQuery.debugMediaStoreState(
                    insertedRowUri = asset.mediaStoreUri,
                    assetLogLabel = destinationPathFor(entry.assetType, entry.zipRelativePath, asset),
                    context = context,
                    collection = when (entry.assetType) {
                        AssetMediaType.IMAGE -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        AssetMediaType.VIDEO -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        AssetMediaType.PRIVATE -> null
                    }
                )
            }
        } finally {
            // Runs on every exit, including exceptions from an installer or onProgress, so the
            // temporary zip is deleted however this block ends.
            zipSourcePreparer.deleteTemporaryZip(validatedPackage.zipFile)
        }

        onProgress(ImportProgress(ImportProgressStep.SYNCING_MEDIASTORE))
        // The finalising count covers images and videos only. For example, 3 images and 2 videos
        // give 5 of 5, even when private files were also installed.
        onProgress(ImportProgress(ImportProgressStep.FINALISING_IMPORT, imagesInstalled + videosInstalled, validatedPackage.imagesToCount + validatedPackage.videosToCount))

        indexRepository.savePackageIndex(
            index = PackageAssetIndex(
                importedAt = importedAt,
                appVersionCode = BuildConfig.VERSION_CODE,
                assets = installedAssets
            )
        )
        // This is reached only after every asset has installed and the index has been saved.
        activeMatchRepository.savePackage(validatedPackage.matchPackage)

        // Only private files are expected here. Images and videos get MediaStore URIs and are left
        // out of the orphan scan.
        val orphanedFiles = indexRepository.findOrphanedPrivateFiles(
            expectedFileNames = installedAssets
                .mapNotNull { asset ->
                    if (asset.mediaType == AssetMediaType.PRIVATE) {
                        asset.resolvedPrivateFileName()
                    } else {
                        null
                    }
                }
                .toSet()
        )

        ImportOutcome.Success(
            ImportSuccessResult(
                packageName = validatedPackage.matchPackage.idFor(PackageTextKey.NETWORKNAME.name),
                packageDate = validatedPackage.matchPackage.idFor(PackageTextKey.DATE.name),
                imagesInstalled = imagesInstalled,
                videosInstalled = videosInstalled,
                privateFilesInstalled = privateFilesInstalled,
                warnings = validatedPackage.warnings,
                orphanedFiles = orphanedFiles
            )
        )
    }

    /**
     * Deletes the temporary zip for a package that will not be installed. No assets or
     * configuration are touched.
     */
    fun discard(validatedPackage: ValidatedInitialPackage) {
        zipSourcePreparer.deleteTemporaryZip(validatedPackage.zipFile)
    }

    /**
     * Returns null when the installer reports failure, and the caller then stops the whole import.
     * The input stream is positioned at the current zip entry.
     */
    private fun installAsset(
        zipRelativePath: String,
        input: InputStream,
        assetType: AssetMediaType,
        importedAt: String
    ): ImportedAsset? {
        val privateFileName = AssetStoragePaths.privateFileName(zipRelativePath)
        return when (assetType) {
            AssetMediaType.VIDEO -> {
                val uri = mediaInstaller.installVideo(zipRelativePath, input) ?: return null
                ImportedAsset(
                    zipRelativePath = zipRelativePath,
                    mediaType = AssetMediaType.VIDEO,
                    mediaStoreUri = uri.toString(),
                    privatePath = null,
                    privateFileName = privateFileName,
                    installedAt = importedAt
                )
            }

            AssetMediaType.IMAGE -> {
                val uri = mediaInstaller.installImage(zipRelativePath, input) ?: return null
                ImportedAsset(
                    zipRelativePath = zipRelativePath,
                    mediaType = AssetMediaType.IMAGE,
                    mediaStoreUri = uri.toString(),
                    privatePath = null,
                    privateFileName = privateFileName,
                    installedAt = importedAt
                )
            }

            AssetMediaType.PRIVATE -> {
                if (!privateInstaller.installFile(zipRelativePath, input)) return null
                ImportedAsset(
                    zipRelativePath = zipRelativePath,
                    mediaType = AssetMediaType.PRIVATE,
                    mediaStoreUri = null,
                    privatePath = AssetStoragePaths.privateStorageRelativePath(zipRelativePath),
                    privateFileName = privateFileName,
                    installedAt = importedAt
                )
            }
        }
    }

    /**
     * Used only to label the MediaStore debug output.
     */
    private fun destinationPathFor(assetType: AssetMediaType, normalizedPath: String, asset: ImportedAsset): String = when (assetType) {
        AssetMediaType.VIDEO -> AssetStoragePaths.videoDisplayPath(normalizedPath)
        AssetMediaType.IMAGE -> AssetStoragePaths.imageDisplayPath(normalizedPath)
        AssetMediaType.PRIVATE -> asset.privatePath ?: AssetStoragePaths.privateStorageRelativePath(normalizedPath)
    }

    /**
     * Private files are reported under the configuration step.
     */
    private fun progressStepFor(assetType: AssetMediaType): ImportProgressStep = when (assetType) {
        AssetMediaType.VIDEO -> ImportProgressStep.INSTALLING_VIDEOS
        AssetMediaType.IMAGE -> ImportProgressStep.INSTALLING_IMAGES
        AssetMediaType.PRIVATE -> ImportProgressStep.INSTALLING_CONFIGURATION
    }
}
