/*
 * Maps the class, method and field names recorded in a JSON profile onto the matching members of
 * an APK, and returns a map from profile keys to the names found there, or null where no single
 * match exists. explore first hashes the APK and checks whether the named classes still look the
 * same; if they do, everything is matched by name. Otherwise classes are found by string anchors,
 * by surviving names confirmed through method signatures, and through fields of owner classes that
 * are already resolved. Methods and then fields are then matched inside their resolved owners. The
 * shared classes map feeds mapName, so type names in signatures are translated only once their
 * classes are resolved, and field matching uses the methods resolved just before it.
 */
package net.renvezo.galaxyservicepanel.compat

import java.io.File
import java.security.MessageDigest
import org.json.JSONObject
import org.luckypray.dexkit.DexKitBridge
import org.luckypray.dexkit.result.ClassData
import org.luckypray.dexkit.result.MethodData

object DexKitEngine {
    /**
     * Class entries are keyed "C:" plus the seed class name, and method and field entries by their
     * profile "key". Every seed class, method and field gets an entry, which is null when it is
     * unresolved.
     */
    fun explore(apk: File, profile: JSONObject): Map<String, String?> {
        // This runs on every call; the JVM treats a repeated load of a library already loaded by
        // the same class loader as a no-op.
        System.loadLibrary("dexkit")
        // Streams the APK through SHA-256 in 64 KiB chunks and renders the digest as lowercase
        // hex, two digits per byte, 64 characters in all.
        val apkDigest = apk.inputStream().use { input ->
            MessageDigest.getInstance("SHA-256").also { digest ->
                val buffer = ByteArray(65536)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }.digest().joinToString("") { byte -> "%02x".format(byte) }
        }
        // This is plain string equality, so the profile's sha256 must be lowercase hex to count as
        // the same APK.
        val seedForExactApk = profile.getString("sha256") == apkDigest
        DexKitBridge.create(apk.path).use { bridge ->
            bridge.setThreadNum(2)
            // linkedMapOf keeps insertion order, so classes come first in seed order, then
            // methods, then fields; later passes overwrite class entries in place.
            val result = linkedMapOf<String, String?>()
            val classes = linkedMapOf<String, ClassData?>()
            val inputClasses = profile.getJSONArray("classes")
            val classCount = inputClasses.length()
            // On a hash match this map stays empty and classes are fetched by name further down.
            // Otherwise each seed name is looked up directly, giving null where the APK has no
            // such class.
            val exactClasses = if (seedForExactApk) emptyMap()
            else (0 until classCount).associate { index ->
                val seed = inputClasses.getJSONObject(index)
                seed.getString("name") to bridge.getClassData(seed.getString("name"))
            }

            // Strips each "[]" recursively, so "com.x.Foo[][]" becomes the resolved name plus
            // "[][]"; a name that is absent from classes or resolved to null comes back unchanged.
            // It reads classes at call time, so its answers change as later passes resolve more
            // classes.
            fun mapName(name: String): String {
                if (name.endsWith("[]")) return "${mapName(name.removeSuffix("[]"))}[]"
                return classes[name]?.name ?: name
            }

            // Exact mode also applies when every seed class exists under its own name and passes
            // matchesNamedClass; a single failure sends all classes to the search passes. With no
            // seed classes and no hash match it stays false.
            val exactMode = seedForExactApk || (exactClasses.isNotEmpty() && (0 until classCount).all { i ->
                val seed = inputClasses.getJSONObject(i)
                matchesNamedClass(seed, exactClasses[seed.getString("name")])
            })

            for (index in 0 until classCount) {
                val seed = inputClasses.getJSONObject(index)
                val name = seed.getString("name")
                val anchors = seed.strings("anchors")
                // Outside exact mode a class is located here only when at least two anchor strings
                // pick out exactly one class; zero or several hits leave it null for the later
                // passes.
                val candidate = when {
                    exactMode -> exactClasses[name] ?: bridge.getClassData(name)
                    anchors.size >= 2 -> bridge.findClass { matcher { usingStrings(anchors) } }
                        .singleOrNull()
                    else -> null
                }
                classes[name] = candidate
                result["C:$name"] = candidate?.name
            }

            if (!exactMode) {
                // Resolve application-private classes whose names survived, confirmed by stable method signatures.
                repeat(3) {
                    for (index in 0 until classCount) {
                        val seed = inputClasses.getJSONObject(index)
                        val seedName = seed.getString("name")
                        if (classes[seedName] != null) continue
                        if (!seedName.startsWith("com.")) continue
                        // The simple name is taken before any '$', so for "com.x.Outer$Inner" the
                        // test runs on "Outer".
                        if (!stableName(seedName.substringAfterLast('.').substringBefore('$'))) continue
                        val candidate = bridge.getClassData(seedName) ?: continue

                        val seedMethods = seed.getJSONArray("methods")
                        var stableMatches = 0
                        for (methodIndex in 0 until seedMethods.length()) {
                            val method = seedMethods.getJSONObject(methodIndex)
                            val originalName = method.getString("name")
                            if (!stableName(originalName)) continue
                            val params = method.strings("params").map(::mapName)
                            // A seed method counts only when exactly one candidate method has its
                            // stable name, its mapped parameter and return types and its static
                            // flag.
                            val count = candidate.methods.count { data ->
                                data.name == originalName &&
                                    data.paramTypeNames == params &&
                                    data.returnTypeName == mapName(method.getString("returns")) &&
                                    java.lang.reflect.Modifier.isStatic(data.modifiers) == method.getBoolean("static")
                            }
                            if (count == 1) stableMatches++
                        }
                        // A class found merely by its seed name is accepted only after two unique
                        // signature matches.
                        if (stableMatches >= 2) {
                            classes[seedName] = candidate
                            result["C:$seedName"] = candidate.name
                        }
                    }
                }

                // Resolve classes extending framework types through fields of already resolved owners.
                repeat(3) {
                    for (index in 0 until classCount) {
                        val seed = inputClasses.getJSONObject(index)
                        val seedName = seed.getString("name")
                        if (classes[seedName] != null) continue
                        val seedSuper = seed.optString("super")
                        // optString yields an empty string for a missing super, which fails both
                        // prefixes and skips the seed.
                        if (!seedSuper.startsWith("android.") && !seedSuper.startsWith("java.")) continue

                        val candidates = linkedMapOf<String, ClassData>()
                        for (ownerIndex in 0 until classCount) {
                            val ownerSeed = inputClasses.getJSONObject(ownerIndex)
                            val owner = classes[ownerSeed.getString("name")] ?: continue
                            val ownerFields = ownerSeed.getJSONArray("fields")
                            // Only owners whose seed declares a field of this seed's type are
                            // searched. Every field of the resolved owner is then tried, since its
                            // field names need not match the seed.
                            val hasRoleField = (0 until ownerFields.length()).any {
                                ownerFields.getJSONObject(it).getString("type") == seedName
                            }
                            if (!hasRoleField) continue
                            for (field in owner.fields) {
                                // Field types the bridge cannot find as classes are skipped.
                                val candidate = bridge.getClassData(field.typeName) ?: continue
                                if (candidate.superClass?.name != seedSuper) continue
                                // Example: seed fields of types android.os.Handler,
                                // android.os.Handler and com.x.Y give {android.os.Handler: 2}, so
                                // the candidate needs at least two Handler fields. A seed with no
                                // android. or java. field types never yields a candidate.
                                val requiredBuiltIns = (0 until seed.getJSONArray("fields").length())
                                    .map { seed.getJSONArray("fields").getJSONObject(it).getString("type") }
                                    .filter { it.startsWith("android.") || it.startsWith("java.") }
                                    .groupingBy { it }.eachCount()
                                val actualBuiltIns = candidate.fields.map { it.typeName }.groupingBy { it }.eachCount()
                                if (requiredBuiltIns.isNotEmpty() && requiredBuiltIns.all { (type, count) ->
                                        (actualBuiltIns[type] ?: 0) >= count
                                    }) candidates[candidate.name] = candidate
                            }
                        }
                        // Candidates are keyed by class name, so several owners pointing at the
                        // same class count once; two or more distinct classes leave the seed
                        // unresolved.
                        val accepted = candidates.values.singleOrNull()
                        if (accepted != null) {
                            classes[seedName] = accepted
                            result["C:$seedName"] = accepted.name
                        }
                    }
                }

                // Prevent two seed classes from collapsing to the same resolved class.
                classes.entries.filter { it.value != null }
                    .groupBy { it.value!!.name }
                    .values.filter { it.size > 1 }
                    .forEach { duplicates -> duplicates.forEach { classes[it.key] = null; result["C:${it.key}"] = null } }
            }

            // Resolved MethodData are kept by key so that the field pass can compare reader and
            // writer descriptors.
            val resolvedMethods = linkedMapOf<String, MethodData>()
            for (index in 0 until classCount) {
                val seed = inputClasses.getJSONObject(index)
                val owner = classes[seed.getString("name")]
                val seedMethods = seed.getJSONArray("methods")
                for (methodIndex in 0 until seedMethods.length()) {
                    val method = seedMethods.getJSONObject(methodIndex)
                    val key = method.getString("key")
                    val params = method.strings("params").map(::mapName)
                    val returns = mapName(method.getString("returns"))
                    val originalName = method.getString("name")
                    val anchors = method.strings("anchors")
                    val invokes = method.strings("invokes")
                    val ops = method.getString("ops")
                    val isStatic = method.getBoolean("static")
                    // A method whose owner is unresolved gets no candidates and a null entry.
                    val matches = owner?.methods?.filter { candidate ->
                        candidate.paramTypeNames == params &&
                            candidate.returnTypeName == returns &&
                            java.lang.reflect.Modifier.isStatic(candidate.modifiers) == isStatic &&
                            when {
                                // The first applicable rule decides. Exact mode trusts names,
                                // anchor strings must all be used by the method, and a stable name
                                // must match. Otherwise the opcode hash must be equal and the
                                // invoked descriptors must be a superset of the seed's. A seed
                                // meeting none of these never matches.
                                exactMode -> candidate.name == originalName
                                anchors.isNotEmpty() -> candidate.usingStrings.containsAll(anchors)
                                stableName(originalName) -> candidate.name == originalName
                                ops.isNotEmpty() && invokes.isNotEmpty() -> {
                                    opcodeHash(candidate) == ops &&
                                        candidate.invokes.map { it.descriptor }.containsAll(invokes)
                                }
                                else -> false
                            }
                    } ?: emptyList()
                    // Several candidates passing the same rule leave the method unresolved, just
                    // as none would.
                    val resolved = matches.singleOrNull()
                    result[key] = resolved?.name
                    if (resolved != null) resolvedMethods[key] = resolved
                }
            }

            for (index in 0 until classCount) {
                val seed = inputClasses.getJSONObject(index)
                val owner = classes[seed.getString("name")]
                val seedFields = seed.getJSONArray("fields")
                for (fieldIndex in 0 until seedFields.length()) {
                    val field = seedFields.getJSONObject(fieldIndex)
                    val key = field.getString("key")
                    val originalName = field.getString("name")
                    // Field types go through mapName, so a field typed with a renamed class is
                    // compared against the resolved name.
                    val originalType = mapName(field.getString("type"))
                    // Reader and writer keys whose methods were not resolved are dropped, so only
                    // resolved accessors constrain the field. If none remain and the name is
                    // unstable, the field cannot match.
                    val readers = field.strings("readers").mapNotNull { resolvedMethods[it]?.descriptor }.toSet()
                    val writers = field.strings("writers").mapNotNull { resolvedMethods[it]?.descriptor }.toSet()
                    val isStatic = field.getBoolean("static")
                    val matches = owner?.fields?.filter { candidate ->
                        candidate.typeName == originalType &&
                            java.lang.reflect.Modifier.isStatic(candidate.modifiers) == isStatic &&
                            when {
                                exactMode || stableName(originalName) -> candidate.name == originalName
                                readers.isNotEmpty() || writers.isNotEmpty() ->
                                    candidate.readers.map { it.descriptor }.containsAll(readers) &&
                                        candidate.writers.map { it.descriptor }.containsAll(writers)
                                else -> false
                            }
                    } ?: emptyList()
                    // As with methods, only a single surviving field is accepted.
                    result[key] = matches.singleOrNull()?.name
                }
            }
            return result
        }
    }

    /**
     * Compares a class found under the seed's own name with the seed, without translating any type
     * names. A present superclass must equal the seed's super, and each seed method and field must
     * match exactly one member by name, types and static flag. Empty method or field lists pass
     * those checks.
     */
    private fun matchesNamedClass(seed: JSONObject, candidate: ClassData?): Boolean {
        if (candidate == null) return false
        candidate.superClass?.name?.let { if (it != seed.optString("super")) return false }
        val seedMethods = seed.getJSONArray("methods")
        val seedFields = seed.getJSONArray("fields")
        repeat(seedMethods.length()) { index ->
            val method = seedMethods.getJSONObject(index)
            val params = method.strings("params")
            val count = candidate.methods.count { candidateMethod ->
                candidateMethod.name == method.getString("name") &&
                    candidateMethod.paramTypeNames == params &&
                    candidateMethod.returnTypeName == method.getString("returns") &&
                    java.lang.reflect.Modifier.isStatic(candidateMethod.modifiers) == method.getBoolean("static")
            }
            // repeat is inline, so this return leaves matchesNamedClass at the first member that
            // is missing or ambiguous.
            if (count != 1) return false
        }
        repeat(seedFields.length()) { index ->
            val field = seedFields.getJSONObject(index)
            val count = candidate.fields.count { candidateField ->
                candidateField.name == field.getString("name") &&
                    candidateField.typeName == field.getString("type") &&
                    java.lang.reflect.Modifier.isStatic(candidateField.modifiers) == field.getBoolean("static")
            }
            if (count != 1) return false
        }
        return true
    }

    // A name counts as stable when it is long enough, has lowercase letters and doesn't look like "a12".
    private fun stableName(name: String): Boolean =
        name.length >= 4 && name.any(Char::isLowerCase) && !Regex("[a-zA-Z]\\d+").matches(name)

    /**
     * Methods with fewer than eight opcodes get an empty string, which never equals the non-empty
     * ops that the method pass requires, so very short methods cannot be matched this way.
     */
    fun opcodeHash(method: MethodData): String {
        if (method.opCodes.size < 8) return ""
        return GenerationStore.digest(method.opCodes.joinToString(","))
    }

    /**
     * Reads a JSON array of strings; a missing key makes getJSONArray throw JSONException, which
     * aborts explore.
     */
    fun JSONObject.strings(key: String): List<String> {
        val values = getJSONArray(key)
        return (0 until values.length()).map(values::getString)
    }
}
