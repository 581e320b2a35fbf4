/*
 * Maps logical class, method and field names onto the names present in installed target APKs, and
 * refuses lookups whose mapping is not proven. configure builds one Group per known, installed
 * target from package manager data, then asks a content provider for a binding snapshot. Once a
 * ready reply decodes, the groups are replaced, prepared becomes true and queued whenPrepared
 * actions are posted to the main thread. Lookups attribute a ClassLoader to a group by finding its
 * APK paths in the loader's description, and cache that per snapshot epoch. A binding whose value
 * is null marks a name that is bound but unresolved, so lookups throw instead of falling back to
 * the plain name.
 */
package net.renvezo.galaxyservicepanel.compat

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.lang.reflect.Field
import java.lang.reflect.Member
import java.util.WeakHashMap

object DexSymbols {
    @Volatile private var prepared = false
    @Volatile private var configured = false
    /**
     * Every replacement increments the epoch, which makes owner entries cached under an older
     * epoch stale.
     */
    @Volatile private var snapshot = Snapshot(0, emptyList())
    /**
     * Set when the host's installed version is one of its known versions, which lets whenPrepared
     * run actions without waiting for the provider.
     */
    @Volatile private var reviewedHost = false
    private val waiting = mutableListOf<() -> Unit>()
    /**
     * Weak keys keep cached loaders collectable. A null group is cached too, so unattributed
     * loaders are not rescanned.
     */
    private val owners = WeakHashMap<ClassLoader, Pair<Long, Group?>>()
    private data class Snapshot(val epoch: Long, val groups: List<Group>)

    internal var pendingObserver: Pair<Context, ContentObserver>? = null
    /**
     * The field is cleared before unregistering, so a late onChange from this observer fails the
     * identity check in configure. Unregister failures are swallowed.
     */
    fun detachObserver() { pendingObserver?.let { (context, observer) -> pendingObserver = null; runCatching { context.contentResolver.unregisterContentObserver(observer) } } }

    fun whenPrepared(context: Context, requireProof: Boolean = false, action: () -> Unit) {
        configure(context)
        if (context.packageName !in DexKitConfig.HOSTS) { action(); return }
        synchronized(waiting) {
            // prepared is read under the same lock that readReadyState uses to set it and drain
            // the queue, so each action is either queued before the drain or runs directly
            // afterwards.
            if (!prepared && (requireProof || !reviewedHost)) { waiting += action; return }
        }
        action()
    }

    fun provenTarget(loader: ClassLoader?): Boolean {
        // Requires a ready reply and a group whose every binding is resolved. An empty binding map
        // counts as unproven.
        if (!prepared) return false
        val group = group(loader)
        return group != null && group.bindings.isNotEmpty() && group.bindings.values.all { it != null }
    }

    fun configure(context: Context) {
        // Runs at most once per process, and only in the module's own package or a host.
        // configured is set first, so a failure below is not retried.
        if (configured || (context.packageName != "net.renvezo.galaxyservicepanel" && context.packageName !in DexKitConfig.HOSTS)) return
        configured = true
        DexRuntimeCache.configure(context)
        // Reviewed versions get empty bindings, so names are used as they are. Other versions bind
        // every listed class to null, so lookups fail until the provider supplies names. Targets
        // that are not installed throw and are dropped.
        val groups = DexKitConfig.KNOWN_VERSIONS.mapNotNull { (target, versions) ->
            try {
                val app = context.packageManager.getApplicationInfo(target, 0)
                val version = context.packageManager.getPackageInfo(target, 0).longVersionCode
                if (target == context.packageName && version in versions) reviewedHost = true
                Group(listOf(app.sourceDir) + app.splitSourceDirs.orEmpty(), if (version in versions) emptyMap() else DexKitConfig.CLASSES_BY_TARGET[target].orEmpty().associate { "C:$it" to null })
            } catch (e: Exception) {
                null
            }
        }
        snapshot = Snapshot(snapshot.epoch + 1, groups)

        val uri = Uri.parse("content://net.renvezo.galaxyservicepanel.dexkit/ready")
        // The state is read before registering, again after registering and on each change. The
        // second read catches a reply that became ready between the first read and the
        // registration.
        if (readReadyState(context, uri)) return
        val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) { if (pendingObserver?.second === this && readReadyState(context, uri)) detachObserver() }
        }
        pendingObserver = context to observer
        context.contentResolver.registerContentObserver(uri, false, observer)
        if (readReadyState(context, uri)) detachObserver()
    }

    private fun readReadyState(context: Context, uri: Uri): Boolean {
        try {
            val reply = context.contentResolver.call(uri, "bindings", context.packageName, null)
            // The reply must match MODULE_VERSION and report ready. Otherwise nothing changes.
            if (reply == null || reply.getInt("moduleVersion") != DexKitConfig.MODULE_VERSION || !reply.getBoolean("ready")) return false
            val bindings = GenerationStore.decode(reply.getByteArray("snapshot") ?: return false).bindings
            // Keys are "<target>|<key>"; each target becomes one group with its own paths and bindings
            bindings.keys.map { it.substringBefore('|') }.distinct().map { target ->
                val scoped = bindings.filterKeys { it.startsWith("$target|") }.mapKeys { it.key.substringAfter('|') }
                // Paths are rebuilt from "paths.count" and "paths.0" up to "paths.N-1". With a
                // count of 2, paths.0 and paths.1 are read. A missing entry throws and the call
                // returns false.
                val paths = (0 until (scoped["paths.count"]?.toInt() ?: 0)).map { checkNotNull(scoped["paths.$it"]) }
                // Only C:, M: and F: keys become bindings.
                Group(paths, scoped.filterKeys { it.startsWith("C:") || it.startsWith("M:") || it.startsWith("F:") })
            }.also { snapshot = Snapshot(snapshot.epoch + 1, it) }
            val actions = synchronized(waiting) { prepared = true; waiting.toList().also { waiting.clear() } }
            // Actions are posted rather than called, so they run later on the main thread even
            // when this runs there.
            Handler(Looper.getMainLooper()).let { handler -> actions.forEach { action -> handler.post { action() } } }
            return true
        } catch (e: Exception) {
            return false
        }
    }

    // Attributes a class loader to the single APK group whose paths appear in its description
    private fun group(loader: ClassLoader?): Group? {
        if (loader == null) return null
        val current = snapshot
        // A cached result is reused only for the current epoch. A cached ambiguous marker throws
        // again.
        synchronized(owners) { owners[loader]?.let { (epoch, cached) -> if (epoch == current.epoch) return cached?.also { check(!it.ambiguous) { "Ambiguous APK classloader" } } } }
        val text = loader.toString()
        val matches = current.groups.filter { group -> group.paths.any { text.contains(it) } }
        // More than one matching group yields a synthetic ambiguous group. It is cached so that
        // later calls throw as well.
        val owner = if (matches.size > 1) Group(emptyList(), emptyMap(), ambiguous = true) else matches.singleOrNull()
        synchronized(owners) { owners[loader] = current.epoch to owner }
        check(owner == null || !owner.ambiguous) { "Ambiguous APK classloader" }
        return owner
    }

    fun findClass(name: String?, initialize: Boolean, loader: ClassLoader?): Class<*> {
        if (name == null) throw NullPointerException("name")
        if (name.startsWith("[")) {
            var rank = 0
            // For "[[Lcom.a.B;" the rank is 2 and "com.a.B" is resolved. A zero-length 2-D array
            // of it then supplies the array class.
            while (name.getOrNull(rank) == '[') rank++
            if (name.getOrNull(rank) == 'L' && name.endsWith(';')) return java.lang.reflect.Array.newInstance(findClass(name.substring(rank + 1, name.length - 1), false, loader), *IntArray(rank)).javaClass
        }
        val direct = try { Class.forName(name, false, loader) } catch (e: ClassNotFoundException) { null }
        val first = group(loader)
        // When the requesting loader's group does not bind the name but the class loads directly,
        // the group of the loader that defined it is used, falling back to the first group.
        val owner = if ((first == null || "C:$name" !in first.bindings) && direct != null) group(direct.classLoader) ?: first else first
        if (owner != null && "C:$name" in owner.bindings) {
            // A bound name with a null value is renamed but unproven, so loading the plain name
            // could pick the wrong class.
            val resolved = owner.bindings["C:$name"] ?: throw ClassNotFoundException("Unproven updated class: $name")
            val klass = Class.forName(resolved, false, loader)
            // A renamed class must come from the same APK group whose binding produced it.
            if (resolved != name && group(klass.classLoader) !== owner) throw ClassNotFoundException("Updated class belongs to another APK: $name")
            // The class is loaded again with initialization only on request, so static
            // initializers do not run on a plain lookup.
            return if (initialize) Class.forName(resolved, true, loader) else klass
        }
        if (direct != null) return if (initialize) Class.forName(name, true, loader) else direct
        // Searches every group's binding for the name and keeps only candidates whose loader
        // belongs to that group. Exactly one distinct class must remain.
        val found = snapshot.groups.mapNotNull { target -> target.bindings["C:$name"]?.let { (try { Class.forName(it, false, loader) } catch (e: ClassNotFoundException) { null })?.takeIf { candidate -> group(candidate.classLoader) === target } } }.distinct().singleOrNull() ?: throw ClassNotFoundException("Missing or ambiguous updated class: $name")
        return if (initialize) Class.forName(found.name, true, loader) else found
    }

    fun findClass(name: String?): Class<*> = findClass(name, true, DexSymbols::class.java.classLoader)
    fun findClass(name: String?, loader: ClassLoader?): Class<*> = findClass(name, false, loader)

    fun logicalName(type: Class<*>): String {
        // This reverses the class bindings, from runtime name to logical name. An array of a
        // renamed element class is rebuilt as a descriptor, so with a.b bound from com.x.Foo,
        // "[La.b;" becomes "[Lcom.x.Foo;".
        if (!type.isArray) return group(type.classLoader)?.classes?.get(type.name) ?: type.name
        var rank = 0; var base: Class<*> = type
        while (base.isArray) { rank++; base = base.componentType }
        if (base.isPrimitive) return type.name
        return "[".repeat(rank) + "L${logicalName(base)};"
    }

    /**
     * Arrays use the form "java.lang.String[][]" inside method keys.
     */
    private fun symbolType(type: Class<*>): String = if (type.isArray) "${symbolType(type.componentType)}[]" else logicalName(type)
    private fun methodKey(owner: Class<*>, name: String, params: Array<out Class<*>>) = "M:${logicalName(owner)}#$name(${params.joinToString(",", transform = ::symbolType)})"
    /**
     * An absent group or key keeps the name unchanged, and a key with a null value throws.
     */
    private fun methodName(owner: Class<*>, name: String, params: Array<out Class<*>>) = group(owner.classLoader)?.bindings?.let { bindings -> methodKey(owner, name, params).let { if (it in bindings) bindings[it] ?: throw NoSuchMethodException("Unproven updated method: $it") else name } } ?: name

    fun declaredMethod(owner: Class<*>, name: String?, vararg params: Class<*>?): java.lang.reflect.Method {
        if (name == null) throw NullPointerException("name")
        if (params.any { it == null }) return owner.getDeclaredMethod(name, *params)
        val types = arrayOf(*params).requireNoNulls()
        return owner.getDeclaredMethod(methodName(owner, name, types), *types)
    }

    fun publicMethod(owner: Class<*>, name: String?, vararg params: Class<*>?): java.lang.reflect.Method {
        if (name == null) throw NullPointerException("name")
        if (params.any { it == null }) return owner.getMethod(name, *params)
        val types = arrayOf(*params).requireNoNulls()
        // A breadth-first walk over the owner, its superclasses and its interfaces. The first
        // class whose binding renames the method decides the name, which is then looked up as
        // public on the owner. The seen set skips interfaces reached twice.
        val seen = mutableSetOf<Class<*>>(); val queue = ArrayDeque<Class<*>>().apply { add(owner) }
        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            if (!seen.add(current)) continue
            methodName(current, name, types).let { resolved -> if (resolved != name) return owner.getMethod(resolved, *types) }
            current.superclass?.let(queue::add); current.interfaces.forEach(queue::add)
        }
        return owner.getMethod(name, *types)
    }

    private fun fieldName(owner: Class<*>, name: String): String = group(owner.classLoader)?.bindings?.let { bindings -> "F:${logicalName(owner)}#$name".let { if (it in bindings) bindings[it] ?: throw NoSuchFieldException("Unproven updated field: $it") else name } } ?: name
    fun declaredField(owner: Class<*>, name: String?): Field { if (name == null) throw NullPointerException("name"); return owner.getDeclaredField(fieldName(owner, name)) }
    fun publicField(owner: Class<*>, name: String?): Field { if (name == null) throw NullPointerException("name"); return owner.getField(resolvePublicField(mutableSetOf(), name, owner) ?: name) }
    /**
     * Depth-first search, with interfaces searched before the superclass. null means no class in
     * the hierarchy renames the field.
     */
    private fun resolvePublicField(seen: MutableSet<Class<*>>, name: String, owner: Class<*>): String? { if (!seen.add(owner)) return null; fieldName(owner, name).takeIf { it != name }?.let { return it }; owner.interfaces.forEach { resolvePublicField(seen, name, it)?.let { found -> return found } }; return owner.superclass?.let { resolvePublicField(seen, name, it) } }

    fun invocationName(owner: Class<*>, name: String, parameterCount: Int): String {
        var current: Class<*>? = owner
        while (current != null) {
            // Keys here carry only the parameter count, not the types. The nearest class with an
            // entry decides, and it must give exactly one non-null runtime name.
            group(current.classLoader)?.invocations?.get("M:${logicalName(current)}#$name#$parameterCount")?.let { return it.singleOrNull() ?: throw IllegalStateException("Unproven or ambiguous invocation") }
            current = current.superclass
        }
        return name
    }

    fun memberName(member: Member): String {
        val group = group(member.declaringClass.classLoader) ?: return member.name
        val signature = if (member is java.lang.reflect.Method) "(${member.parameterTypes.joinToString(",", transform = ::symbolType)})" else ""
        val prefix = when (member) { is java.lang.reflect.Method -> "M:"; else -> "F:" }
        // The reverse index is keyed by the runtime owner, the runtime member name and the logical
        // parameter types produced by symbolType.
        val logical = group.members["$prefix${member.declaringClass.name}#${member.name}$signature"]
        check(logical != "!ambiguous") { "Ambiguous updated member" }
        logical?.let { return it }
        val key = "$prefix${logicalName(member.declaringClass)}#${member.name}$signature"
        // A member missing from the reverse index whose logical key is bound to null is refused
        // rather than reported under its runtime name.
        if (group.bindings[key] == null && key in group.bindings) error("Unproven updated member")
        return member.name
    }

    private data class Group(val paths: List<String>, val bindings: Map<String, String?>, val ambiguous: Boolean = false) {
        /**
         * Maps runtime class names to logical ones, for proven bindings only.
         */
        val classes = bindings.entries.filter { it.key.startsWith("C:") && it.value != null }.associate { it.value!! to it.key.removePrefix("C:") }
        /**
         * Groups method keys by owner, name and parameter count, so
         * "M:a.B#run(int,java.lang.String)" becomes "M:a.B#run#2" and "()" counts as 0.
         */
        val invocations = bindings.entries.filter { it.key.startsWith("M:") }.groupBy { row -> val p = row.key.substringAfter('(').removeSuffix(")"); row.key.substringBefore('(') + "#" + if (p.isEmpty()) 0 else p.count { it == ',' } + 1 }.mapValues { (_, rows) -> rows.map { it.value }.distinct() }
        // Reverse index from runtime owner and member name to the logical member name; clashes become "!ambiguous"
        val members = buildMap<String, String> {
            bindings.forEach { (key, value) ->
                if (value != null && (key.startsWith("M:") || key.startsWith("F:"))) {
                    val logical = key.substringAfter('#').substringBefore('(')
                    // The slot uses the owner's runtime name, taken from its class binding when
                    // one exists. With "C:com.x.Foo" bound to a.c, "M:com.x.Foo#start(int)" bound
                    // to b fills slot "M:a.c#b(int)" with "start".
                    val slot = key.take(2) + (bindings["C:${key.substring(2).substringBefore('#')}"] ?: key.substring(2).substringBefore('#')) + '#' + value + if (key.startsWith("M:")) "(" + key.substringAfter('(') else ""
                    put(slot, if (get(slot).let { it != null && it != logical }) "!ambiguous" else logical)
                }
            }
        }
    }
}
