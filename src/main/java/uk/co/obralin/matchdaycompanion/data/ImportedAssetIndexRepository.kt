/*
 * Stores an index of imported assets and an installed-package manifest as JSON files under a
 * "matchday" directory in the app's private files area. Save methods create the config directories
 * before writing, and loadIndex returns null when the index file is missing or cannot be read or
 * parsed. The companion functions need no Context. upsertAssetRecord merges one asset into an
 * index, parseIndex and serializeIndex convert between the index and JSON, and
 * assetsEligibleForMediaDeletion picks the assets whose media entries the reset removes.
 */
package uk.co.obralin.matchdaycompanion.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class ImportedAssetIndexRepository(private val context: Context) {
    fun hasInstalledPackage(): Boolean = installedPackageFile.exists()

    fun loadIndex(): ImportedAssetIndex? {
        val indexFile = indexFile
        if (!indexFile.exists()) return null
        return try {
            // parseIndex already returns null for malformed JSON, so the catch here covers errors
            // while reading the file.
            parseIndex(indexFile.readText())
        } catch (_: Exception) {
            null
        }
    }

    fun saveIndex(index: ImportedAssetIndex) {
        // writeText fails if the parent directory is missing, for example on first use or after
        // clearAll.
        ensureParentDirectories()
        indexFile.writeText(serializeIndex(index))
    }

    fun saveInstalledPackage(manifestJson: String) {
        ensureParentDirectories()
        // The manifest is written exactly as given, and hasInstalledPackage only checks that this
        // file exists.
        installedPackageFile.writeText(manifestJson)
    }

    fun upsertAsset(
        currentIndex: ImportedAssetIndex?,
        asset: ImportedAsset,
        packageId: String,
    ): ImportedAssetIndex {
        // Delegates to the companion function, so the same merge can run without a repository
        // instance.
        return upsertAssetRecord(currentIndex = currentIndex, asset = asset, packageId = packageId)
    }

    fun clearAll() {
        if (privateRootDirectory.exists()) {
            // Removes both config files with the rest of the tree, so afterwards
            // hasInstalledPackage is false and loadIndex returns null.
            privateRootDirectory.deleteRecursively()
        }
    }

    /**
     * For example, "config/imported-assets.json" resolves to
     * <filesDir>/matchday/config/imported-assets.json.
     */
    fun getPrivateFile(relativePath: String): File = File(privateRootDirectory, relativePath)

    val privateRootDirectory: File
        get() = File(context.filesDir, "matchday")

    private val installedPackageFile: File
        get() = getPrivateFile("config/installed-package.json")

    private val indexFile: File
        get() = getPrivateFile("config/imported-assets.json")

    private fun ensureParentDirectories() {
        privateRootDirectory.mkdirs()
        // Both config files share the "config" parent, so the second mkdirs finds it already
        // created.
        installedPackageFile.parentFile?.mkdirs()
        indexFile.parentFile?.mkdirs()
    }

    companion object {
        fun upsertAssetRecord(
            currentIndex: ImportedAssetIndex?,
            asset: ImportedAsset,
            packageId: String,
        ): ImportedAssetIndex {
            // Assets are matched by relativePath and the new one goes last. For example, [a.jpg,
            // b.mp4] upserted with a new a.jpg gives [b.mp4, a.jpg].
            val assets = (currentIndex?.assets ?: emptyList())
                .filterNot { existing -> existing.relativePath == asset.relativePath } + asset
            // packageId always comes from the argument, while importedAt keeps the existing
            // index's time and falls back to the asset's time only when there is no index.
            return ImportedAssetIndex(
                packageId = packageId,
                importedAt = currentIndex?.importedAt ?: asset.importedAt,
                assets = assets,
            )
        }

        fun assetsEligibleForMediaDeletion(index: ImportedAssetIndex): List<ImportedAsset> {
            // An asset needs a non-blank contentUri and a VIDEO or IMAGE type; assets of any other
            // media type are left out even when they have a URI.
            return index.assets.filter { asset ->
                asset.contentUri?.isNotBlank() == true &&
                    (asset.mediaType == AssetMediaType.VIDEO || asset.mediaType == AssetMediaType.IMAGE)
            }
        }

        fun parseIndex(jsonText: String): ImportedAssetIndex? {
            return try {
                val root = JSONObject(jsonText)
                // A missing "assets" key parses as an empty asset list.
                val assets = root.optJSONArray("assets") ?: JSONArray()
                val parsedAssets = buildList {
                    for (index in 0 until assets.length()) {
                        val asset = assets.getJSONObject(index)
                        // A missing mediaType or relativePath throws, and the outer catch then
                        // turns the whole index into null rather than skipping that entry.
                        val mediaTypeValue = asset.getString("mediaType")
                        // Entries with an unknown media type are skipped
                        val mediaType = AssetMediaType.entries.firstOrNull { it.jsonValue == mediaTypeValue } ?: continue
                        add(
                            ImportedAsset(
                                relativePath = asset.getString("relativePath"),
                                mediaType = mediaType,
                                contentUri = asset.optString("contentUri").takeIf { it.isNotBlank() },
                                privatePath = asset.optString("privatePath").takeIf { it.isNotBlank() },
                                displayName = asset.optString("displayName", ""),
                                importedAt = asset.optString("importedAt", ""),
                            ),
                        )
                    }
                }

                ImportedAssetIndex(
                    packageId = root.optString("packageId", ""),
                    importedAt = root.optString("importedAt", ""),
                    assets = parsedAssets,
                )
            } catch (_: Exception) {
                null
            }
        }

        fun serializeIndex(index: ImportedAssetIndex): String {
            // Every JSONObject.put returns the same object, so the calls chain.
            val root = JSONObject().put("packageId", index.packageId).put("importedAt", index.importedAt)
            val assets = JSONArray()

            index.assets.forEach { asset ->
                assets.put(
                    JSONObject()
                        .put("relativePath", asset.relativePath)
                        .put("mediaType", asset.mediaType.jsonValue)
                        .put("displayName", asset.displayName)
                        .put("importedAt", asset.importedAt)
                        .let { json ->
                            asset.contentUri?.let { json.put("contentUri", it) } ?: json
                        }
                        .let { json ->
                            asset.privatePath?.let { json.put("privatePath", it) } ?: json
                        },
                )
            }

            root.put("assets", assets)
            // Pretty-printed with an indent of two spaces.
            return root.toString(2)
        }
    }
}
