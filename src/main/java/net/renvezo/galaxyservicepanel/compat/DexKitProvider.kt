/*
 * Computes and serves per-target symbol bindings for installed target apps. refresh builds an
 * identity key from the module version, the build and the target's APK paths, sizes and
 * timestamps. It then reuses a stored result for that key, or queues one discovery on a serial
 * worker, and publishes the outcome in results. call answers status queries only for this app, the
 * shell or root, and serves bindings only once every eligible target has a result matching its
 * current identity. The feature methods hand out and accept external generation leases keyed by
 * that identity plus a rule string.
 */
package net.renvezo.galaxyservicepanel.compat

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Process
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import net.renvezo.galaxyservicepanel.BackgroundExecutors
import org.json.JSONObject

class DexKitProvider : ContentProvider() {
    /**
     * A single serial worker means discoveries for different targets never run concurrently.
     */
    private val worker = BackgroundExecutors.serial("DexKitFirstStartup")
    /**
     * Maps a target package to the identity key its result was built for and that result; a stale
     * key means the result no longer applies.
     */
    private val results = ConcurrentHashMap<String, Pair<String, GenerationStore.Result>>()
    /**
     * Identity keys with a discovery queued or running, removed in finally whether discovery
     * succeeds or throws.
     */
    private val pending = ConcurrentHashMap.newKeySet<String>()
    /**
     * Counts how many times the discovery lambda actually ran, reported by status.
     */
    private val discoveryStarts = AtomicInteger()

    /**
     * Starts discovery as soon as the provider is created instead of waiting for the first call.
     */
    override fun onCreate(): Boolean { refresh(); return true }
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException()
    /**
     * Read from the module's own class loader on every discovery; a missing resource throws
     * through the !! operators.
     */
    private fun catalog(): JSONObject = javaClass.classLoader!!.getResourceAsStream(
        "oneui-dexkit-profiles.json"
    )!!.bufferedReader().use { JSONObject(it.readText()) }

    /**
     * The key joins the fixed fields with "|", then appends "path:length:lastModified" for the
     * base APK and each split, so an update, a reinstall or a build change yields a new key. Any
     * lookup failure, such as an uninstalled package, returns null and the target is skipped.
     */
    private fun identity(pkg: String): Pair<String, List<File>>? = try {
        val app = context!!.packageManager.getApplicationInfo(pkg, 0)
        val info = context!!.packageManager.getPackageInfo(pkg, 0)
        val paths = (listOf(app.sourceDir) + (app.splitSourceDirs ?: emptyArray())).map(::File)
        val moduleVersion = context!!.packageManager.getPackageInfo(context!!.packageName, 0).longVersionCode
        Pair(listOf(
            DexKitConfig.SCHEMA, moduleVersion, DexKitConfig.PROFILE_HASH, Build.VERSION.SDK_INT,
            Build.FINGERPRINT, pkg, info.longVersionCode, info.lastUpdateTime,
        ).joinToString("|") + paths.joinToString("|") { "${it.path}:${it.length()}:${it.lastModified()}" }, paths)
    } catch (e: Exception) { null }

    private fun refresh() {
        DexKitConfig.TARGETS.forEach { target ->
            if (target !in (DexKitConfig.PROFILE_PACKAGES[Build.VERSION.SDK_INT] ?: emptySet())) return@forEach
            val (key, apk) = identity(target) ?: return@forEach
            // Nothing to do when the published result already matches this identity or its
            // discovery is queued.
            if (results[target]?.first == key || key in pending) return@forEach
            val store = GenerationStore(File(context!!.filesDir, "dexkit-bindings/$target"))
            // A non-null stored result for this key is published directly and no work is queued.
            store.readExisting(key)?.let { results[target] = Pair(key, it); return@forEach }
            // Discovery runs once per identity on the serial worker; the stored
            // result is published and the ready URI notified.
            if (!pending.add(key)) return@forEach
            worker.execute {
                try {
                    val result = store.readOrExplore(key) {
                        discoveryStarts.incrementAndGet()
                        val profiles = catalog().getJSONArray("profiles")
                        val binding = mutableMapOf<String, String?>()
                        var found = false
                        for (index in 0 until profiles.length()) {
                            val profile = profiles.getJSONObject(index)
                            if (profile.getString("package") != target || profile.getInt("sdk") != Build.VERSION.SDK_INT) {
                                continue
                            }
                            // Only the base APK from sourceDir is explored; split APKs are not.
                            val primaryApk = apk.first()
                            found = true
                            DexKitEngine.explore(primaryApk, profile).forEach { (symbol, resolved) ->
                                when {
                                    // Conflicting profiles void a symbol: results "a" then "a"
                                    // keep "a", but "a" then "b" set null, and later matches
                                    // cannot restore it.
                                    symbol !in binding -> binding[symbol] = resolved
                                    binding[symbol] != resolved -> binding[symbol] = null
                                }
                            }
                        }
                        // With no profile for this package and SDK the task throws; pending is
                        // still cleared, so a later refresh can retry.
                        check(found) { "No reviewed Android profile" }
                        binding
                    }
                    // Published before the notification so that observers re-querying bindings
                    // find the new result.
                    results[target] = Pair(key, result)
                    context!!.contentResolver.notifyChange(
                        Uri.parse("content://${context!!.packageName}.dexkit/ready"), null,
                    )
                } finally { pending.remove(key) }
            }
        }
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val caller = Binder.getCallingUid()
        // True only when the caller runs under this app's own UID.
        val self = caller == context!!.applicationInfo.uid
        if (method == "status") {
            // Status is only answered for this app, the shell and root.
            val isShell = caller == Process.SHELL_UID || caller == Process.ROOT_UID
            require(self || isShell) { "Status caller unavailable" }
            refresh()
            return Bundle().apply {
                // "preparing" while any identity key is pending; completed counts targets with a
                // published result, stale or not.
                putString("state", if (pending.isEmpty()) "idle" else "preparing")
                putInt("completed", results.size)
                putInt("discoveryStarts", discoveryStarts.get())
                results.forEach { (target, cached) ->
                    putString(target, cached.second.state)
                    putInt("$target.unresolved", cached.second.bindings.values.count { it == null })
                }
            }
        }
        // Other methods need a package argument; a foreign caller may only name a HOSTS package,
        // and the check below requires that package to belong to the caller's UID.
        require(method in setOf("bindings", "feature_begin", "feature_finish") && arg != null &&
            (self || arg in DexKitConfig.HOSTS)) { "Unsupported request" }
        if (!self) {
            val callerPackages = context!!.packageManager.getPackagesForUid(caller).orEmpty()
            require(arg in callerPackages) { "Host UID mismatch" }
        }
        // Feature requests return here without refreshing and need extras.
        if (method.startsWith("feature_")) return feature(method, checkNotNull(extras))
        refresh()
        val flat = mutableMapOf<String, String?>()
        // Turns false if any eligible target lacks a result for its current identity, for example
        // right after an update changes lastUpdateTime.
        var ready = true
        DexKitConfig.TARGETS.forEach { target ->
            if (target !in (DexKitConfig.PROFILE_PACKAGES[Build.VERSION.SDK_INT] ?: emptySet())) return@forEach
            val (key, paths) = identity(target) ?: return@forEach
            val cached = results[target]
            if (cached == null || cached.first != key) { ready = false; return@forEach }
            // A result whose state is not "ready" is replaced by a null entry for each configured
            // class, keyed "C:" plus the class name.
            val binding = if (cached.second.state == "ready") cached.second.bindings else
                (DexKitConfig.CLASSES_BY_TARGET[target].orEmpty()).associate { "C:$it" to null }
            // Keys are flattened as "target|symbol", so a symbol S of the target becomes
            // "com.sec.android.RilServiceModeApp|S".
            DexRuntimeCache.putList(flat, "$target|paths", paths.map(File::getPath))
            binding.forEach { (symbol, value) -> flat["$target|$symbol"] = value }
        }
        return Bundle().apply {
            putInt("moduleVersion", DexKitConfig.MODULE_VERSION)
            putBoolean("ready", ready)
            // The snapshot is attached only when every target is ready, and its encoded form is
            // capped at 524288 bytes.
            if (ready) {
                val transfer = GenerationStore.encode(GenerationStore.Result("ready", flat))
                check(transfer.size <= 524288) { "Binding bundle too large" }
                putByteArray("snapshot", transfer)
            }
        }
    }

    private fun feature(method: String, request: Bundle): Bundle {
        val rule = checkNotNull(request.getString("rule"))
        // The rule must be at most 4096 characters and start with one of FEATURE_PREFIXES.
        require(rule.length <= 4096 && DexKitConfig.FEATURE_PREFIXES.any { rule.startsWith(it) }) { "Unrecognized feature rule" }
        val apk = checkNotNull(request.getString("apk"))
        // The given APK path must appear among the paths of exactly one installed target; zero or
        // several matches throw SecurityException.
        val visible = DexKitConfig.TARGETS.mapNotNull { target ->
            identity(target)?.let { Triple(target, it.first, it.second) }
        }.singleOrNull { (_, _, paths) -> paths.any { it.path == apk } }
            ?: throw SecurityException("Feature APK is not an installed target")
        val (target, identityKey, _) = visible
        val store = GenerationStore(File(context!!.filesDir, "dexkit-features/$target"))
        // Binding the key to identity and rule makes an update or a different rule use separate
        // stored entries.
        val key = "$identityKey|feature=$rule"
        return Bundle().apply {
            if (method == "feature_begin") {
                // The token is put only when the lease has one; the caller must return it to
                // feature_finish.
                val lease = store.beginExternal(key)
                lease.token?.let { putString("token", it) }
                val transfer = GenerationStore.encode(lease.result)
                check(transfer.size <= 524288)
                putByteArray("snapshot", transfer)
            } else {
                val incoming = checkNotNull(request.getByteArray("snapshot"))
                require(incoming.size <= 524288)
                // saved reports whether finishExternal accepted the decoded snapshot for this key
                // and token.
                putBoolean("saved", store.finishExternal(key, checkNotNull(request.getString("token")), GenerationStore.decode(incoming)))
            }
        }
    }
}
