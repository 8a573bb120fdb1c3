package uk.co.obralin.matchdaycompanion.data

/**
 * Media types for extracted assets, with their JSON values.
 */
enum class AssetMediaType(val jsonValue: String) {
    /**
     * jsonValue is the string stored in JSON, so renaming a constant does not change it.
     */
    VIDEO("video"),
    IMAGE("image"),
    PRIVATE("private"),
}
