/*
 * Reads a theme manifest with Jackson's streaming parser in one pass. Top-level scalar values are
 * kept as text, and the entries of the colors object go into their own map. After parsing, the
 * text values are checked and converted. Any failure becomes a ThemeManifestException whose code
 * separates a broken file from an unsupported manifest_version.
 */
package com.zenmevio.adblocker.theme

import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.core.JsonToken
import com.zenmevio.adblocker.utils.JsonFactoryHolder
import java.io.File
import java.io.IOException

/**
 * A theme's manifest.json: {"manifest_version": 1, "name": ..., "package": ..., "version": n,
 * "colors": {"normal_text": "#rrggbb", ...}}.
 */
class ThemeManifest(val name: String, val packageName: String, val version: Int, val colors: Map<String, String>) {

    /** errorCode 1: the manifest is broken; 2: its manifest_version is unknown. */
    class ThemeManifestException(val errorCode: Int, message: String) : Exception(message)

    companion object {
        /**
         * Only this manifest_version is accepted; any other number gives error code 2.
         */
        private const val MANIFEST_VERSION = 1

        /** The manifest's file name in a theme folder. */
        fun fileName() = "manifest.json"

        /** Null when the file does not exist. */
        @Throws(ThemeManifestException::class)
        fun read(file: File): ThemeManifest? {
            // A missing file is reported as null, not as an exception.
            if (!file.isFile) return null
            val values = HashMap<String, String>()
            val colors = HashMap<String, String>()
            try {
                JsonFactoryHolder.getFactory().createParser(file).use { parser ->
                    if (parser.nextToken() != JsonToken.START_OBJECT) throw ThemeManifestException(1, "not an object")
                    while (parser.nextToken() == JsonToken.FIELD_NAME) {
                        val key = parser.currentName
                        // nextToken moves to the value. Only an object under the key colors is
                        // read entry by entry; any other value takes the else branch.
                        if (parser.nextToken() == JsonToken.START_OBJECT && key == "colors") {
                            while (parser.nextToken() == JsonToken.FIELD_NAME) {
                                val color = parser.currentName
                                // Each colour value is taken as text, so a number there is kept as
                                // its digits.
                                parser.nextToken()
                                colors[color] = parser.text
                            }
                        } else {
                            // Scalars are stored as text, so a version of 3 becomes "3" and is
                            // parsed below. Objects and arrays under other keys are skipped whole
                            // by skipChildren. A repeated key keeps its last value.
                            if (parser.currentToken.isScalarValue) values[key] = parser.text
                            parser.skipChildren()
                        }
                    }
                }
            } catch (e: JsonParseException) {
                // Parse errors and read errors both count as a broken manifest, code 1.
                throw ThemeManifestException(1, e.toString())
            } catch (e: IOException) {
                throw ThemeManifestException(1, e.toString())
            }
            // A missing or non-numeric manifest_version is code 1; "1" passes and "2" gives code 2
            // below.
            val manifestVersion = values["manifest_version"]?.toIntOrNull()
                ?: throw ThemeManifestException(1, "no manifest_version")
            if (manifestVersion != MANIFEST_VERSION) throw ThemeManifestException(2, "manifest_version $manifestVersion")
            val name = values["name"]
            val packageName = values["package"]
            val version = values["version"]?.toIntOrNull()
            if (name == null || packageName == null || version == null) throw ThemeManifestException(1, "missing fields")
            return ThemeManifest(name, packageName, version, colors)
        }
    }
}
