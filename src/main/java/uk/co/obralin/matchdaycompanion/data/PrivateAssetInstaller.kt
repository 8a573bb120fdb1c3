package uk.co.obralin.matchdaycompanion.data

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

/**
 * Stages imported media into app-private storage.
 */
internal class PrivateAssetInstaller(private val context: Context) {

    private val indexRepository = ImportedAssetIndexRepository(context)

    /**
     * Copies [input] into private storage at the private path derived from [zipRelativePath].
     * Returns true if the copy succeeded, false on error.
     */
    fun installFile(zipRelativePath: String, input: InputStream): Boolean {
        val privatePath = AssetStoragePaths.privateStorageRelativePath(zipRelativePath)
        val privateFile = indexRepository.getPrivateFile(privatePath)
        return try {
            privateFile.parentFile?.mkdirs()
            FileOutputStream(privateFile).use { output ->
                input.copyTo(output)
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Writes [text] into the private tree at [relativePath].
     * Returns true if the write succeeded, false on error.
     */
    fun installText(relativePath: String, text: String): Boolean {
        val privateFile = indexRepository.getPrivateFile(relativePath)
        return try {
            privateFile.parentFile?.mkdirs()
            privateFile.writeText(text)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Deletes a previously installed file from private storage.
     * Returns true if the file was deleted or did not exist.
     */
    fun deletePrivateFile(relativePath: String): Boolean {
        val file = indexRepository.getPrivateFile(relativePath)
        return if (file.exists()) {
            file.delete()
        } else {
            true
        }
    }

    /**
     * Removes the entire imported asset tree.
     */
    fun deleteAllPrivateFiles() {
        val root = indexRepository.privateRootDirectory
        if (root.exists()) {
            root.deleteRecursively()
        }
    }

    /**
     * Returns true if the file exists in private storage.
     */
    fun privateFileExists(relativePath: String): Boolean {
        return indexRepository.getPrivateFile(relativePath).exists()
    }

    fun getPrivateRoot(): File = indexRepository.privateRootDirectory
}
