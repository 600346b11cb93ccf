/*
 * Rewrites and parses the dotted path strings used by actions, and stores small integer values
 * into Data. All the logic is in PathOps, which callers reach through the shared instance. Most
 * methods are independent string or Data transforms. rewriteActionPaths recurses into SWITCH cases
 * through that instance, and putPhrase recurses on itself. The first dot-separated segment of a
 * path is treated as a root name and a leading dot marks a relative path; "_" separates a key pair
 * from a source path, and "|" separates the two keys of a pair.
 */
package app.action2

object ActionHelpers {

    @JvmField
    val instance: PathOps = PathOps()

    class PathOps internal constructor() {

        fun wrapPath(path: String, data: Data): Data {
            val parts = path.split(".")
            if (parts.isEmpty()) return Data()
            // Drops the root segment, or only the leading dot, so "root.items" and ".items" both
            // give "items".
            val relPath = path.removePrefix(
                (if (path.startsWith(".")) "" else parts[0]) + "."
            )
            // The list is stored both under the fixed "list" key and under its own relative path,
            // and that path is kept in "key".
            val wrap = Data()
            val list = data.getDataListAtPath(relPath)
            wrap.putDataList("list", list)
            wrap.putString("key", relPath)
            wrap.putDataList(relPath, list)
            return wrap
        }

        fun extractTarget(sourceTarget: String): String {
            // Strips the root segment, then expects exactly one "_" and one "|". For example
            // "root.a|b_x.y" gives "a", and any other shape gives an empty string.
            val target =
                if (sourceTarget.startsWith(".")) sourceTarget.substring(1) else sourceTarget.removePrefix(
                    sourceTarget.split(".")[0] + "."
                )
            var parts = ""
            var result = ""
            if (target.contains("_")) {
                val split = target.split("_")
                if (split.size != 2) return ""
                parts = split[0]
            }
            if (parts.contains("|")) {
                val split = parts.split("|")
                if (split.size != 2) return ""
                result = split[0]
            }
            return result
        }

        // Unlike extractTarget, the root is not stripped and the part after "|" is returned, so
        // "a|b_x" gives "b"; input with no "_" or no "|" gives an empty string.
        fun extractSource(sourceTarget: String): String {
            var parts = ""
            var source = ""
            if (sourceTarget.contains("_")) {
                val split = sourceTarget.split("_")
                if (split.size != 2) return ""
                parts = split[0]
            }
            if (parts.contains("|")) {
                val split = parts.split("|")
                if (split.size != 2) return ""
                source = split[1]
            }
            return source
        }

        fun expandSourceKeys(actionData: Data): String {
            var source = actionData.getString("source")
            val target = actionData.getString("key")
            // Keys are paired by position, so source "a, b" with key "x,y" gives "a|x,b|y". Both
            // fields must be present, key needs at least as many entries as source, and extra keys
            // are ignored.
            val sourceKeys = source!!.split(",")
            val targetKeys = target!!.split(",")
            var index = 0
            val pairs = mutableListOf<String>()
            for (key: String in sourceKeys) {
                val targetKey = targetKeys[index++]
                pairs.add(key.trim() + "|" + targetKey.trim())
            }
            source = pairs.joinToString(",")
            return source!!
        }

        fun extractSourcePath(sourceTarget: String): String {
            var sourcePath: String? = ""
            if (sourceTarget.contains("_")) {
                val split = sourceTarget.split("_")
                if (split.size != 2) return ""
                sourcePath = split[1]
                // A rooted path loses its first segment but keeps the dot, so "a|b_root.items"
                // gives ".items"; without "_" the result is empty.
                if (!sourcePath.startsWith(".")) {
                    val srcKey = sourcePath.split(".")[0]
                    sourcePath = sourcePath.removePrefix(srcKey)
                }
            }
            return (sourcePath)!!
        }

        // An existing phrase moves its value to "super." + phrase, recursively.
        fun putPhrase(phraseData: Data?, phrase: String, value: Int): Data? {
            var phraseData = phraseData
            if (phraseData != null) {
                // The old value is pushed down before it is overwritten, so putting x=2 and then
                // x=3 over x=1 leaves x=3, super.x=2 and super.super.x=1. A null map yields a new
                // Data.
                if (phraseData.has(phrase)) {
                    val priorValue = phraseData.getInt(phrase, 0)
                    putPhrase(
                        phraseData,
                        "super.$phrase",
                        priorValue
                    )
                }
            } else {
                phraseData = Data()
            }
            phraseData.putInt(phrase, value)
            return phraseData
        }

        fun resolveLoopIndexes(path: String, valueData: Data?): String {
            var path = path
            val loopIndexes = valueData?.getData("loopIndexes")
            if (loopIndexes != null) {
                val keys = loopIndexes.keys()
                if (keys != null) {
                    // Each loop key turns "[.key]" into its index, so with i=3 "list[.i].name"
                    // becomes "list[3].name"; with no loopIndexes the path comes back unchanged.
                    for (key: String? in keys) {
                        path = (path).replace(
                            "[." + key + "]",
                            "[" + loopIndexes.getString(key) + "]"
                        )
                    }
                }
            }
            return path
        }

        // Rewrites relative "source", "value" and "target" paths of an action (and of SWITCH case actions)
        // against the given source path.
        fun rewriteActionPaths(
            actionData: Data,
            source: String,
            listIndex: Int?,
            key: String?,
            tempDataKey: String
        ) {
            var newSource: String
            // newSource is the step appended to source: "[n]" for a list index, ".key." for a key,
            // otherwise empty. listIndex takes precedence over key.
            if (listIndex != null) {
                newSource = "[$listIndex]"
            } else if (key != null) {
                newSource = ".$key."
            } else {
                newSource = ""
            }
            val fields = mutableListOf<String>(
                "source",
                "value",
                "target"
            )
            val keys = actionData.keys()
            while (keys.hasNext()) {
                val field = keys.next()
                // Only these three fields are rewritten; spaces are stripped first, and an empty
                // value is written back as it is.
                if (!fields.contains(field)) continue
                var newPath = actionData.getString(field)!!.replace(" ", "")
                if (newPath.isNotEmpty()) {
                    // With source "root.items" and index 2, "." becomes "root.items[2]" and
                    // ".name" becomes "root.items[2].name"; with key k they become "root.items.k"
                    // and "root.items.k.name".
                    if (newPath == ".") {
                        if (newSource.isNotEmpty() && newSource.last() == '.') {
                            newPath = source + newSource.dropLast(1)
                        } else {
                            newPath = source + newSource
                        }
                    }
                    if (newPath[0] == '.') {
                        if (newSource.isNotEmpty() && newSource.last() == '.') {
                            newPath = source + newSource + newPath.substringAfter('.', "")
                        } else {
                            newPath = source + newSource + "." + newPath.substringAfter('.', "")
                        }
                    }
                    // The wrapped forms follow the same pattern, so with index 2 "|~.~|" becomes
                    // "|~ (root.items[2]) ~|" and "|~.x~|" becomes "|~ root.items[2].x~|".
                    if (newPath == "|~.~|") {
                        if (newSource.isNotEmpty() && newSource.last() == '.') {
                            newPath = "|~ " + source + newSource.dropLast(1) + " ~|"
                        } else {
                            newPath = "|~ (" + source + newSource + ") ~|"
                        }
                    }
                    if (newPath.startsWith("|~.")) {
                        if (newSource.isNotEmpty() && newSource.last() == '.') {
                            newPath = "|~ " + source + newSource + newPath.substringAfter('.', "")
                        } else {
                            newPath = "|~ " + source + newSource + "." + newPath.substringAfter(
                                '.',
                                ""
                            )
                        }
                    }
                    newPath = newPath.replace("#", tempDataKey)
                }
                actionData.putString(field, newPath)
            }
            actionData.putString("dmTempDataKey", tempDataKey)
            if (actionData.getString("cmd").equals("SWITCH", ignoreCase = true)) {
                // Case actions get the same source, index, key and temp key as their SWITCH, so
                // each one also gets dmTempDataKey, and nested SWITCHes recurse further.
                for (p1: Data in actionData.getDataList("cases")) {
                    for (p2: Data in p1.getDataList("actions")) {
                        instance.rewriteActionPaths(p2, source, listIndex, key, tempDataKey)
                    }
                }
            }
        }

        fun tryPutPhrase(data: Data?, phrase: String, value: Int): Data? {
            try {
                // This is a plain put with no super. shift; a DataException returns null, and a
                // null map stays null.
                data?.putInt(phrase, value)
            } catch (t: DataException) {
                return null
            }
            return data
        }

    }
}
