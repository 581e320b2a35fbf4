// Replacement for DexKit's bridge (org.luckypray:dexkit 2.0.1). The served library's engine is a
// native library built for Android's libc, which a desktop JVM cannot load; this reads every
// classes*.dex of the APK for real through dexlib2, with only the members DexKitEngine calls and
// names in Java form as it compares them.
package org.luckypray.dexkit

import com.android.tools.smali.dexlib2.Opcodes
import com.android.tools.smali.dexlib2.dexbacked.DexBackedDexFile
import com.android.tools.smali.dexlib2.iface.ClassDef
import com.android.tools.smali.dexlib2.iface.Method
import com.android.tools.smali.dexlib2.iface.instruction.ReferenceInstruction
import com.android.tools.smali.dexlib2.iface.reference.FieldReference
import com.android.tools.smali.dexlib2.iface.reference.MethodReference
import com.android.tools.smali.dexlib2.iface.reference.StringReference
import java.io.Closeable
import java.util.zip.ZipFile
import org.luckypray.dexkit.query.FindClass
import org.luckypray.dexkit.result.ClassData
import org.luckypray.dexkit.result.FieldData
import org.luckypray.dexkit.result.MethodData

class DexKitBridge private constructor(private val definitions: Map<String, ClassDef>) : Closeable {
    private val opcodes = Opcodes.getDefault()
    private val classes = HashMap<String, ClassData>()
    private val methods = HashMap<String, MethodData>()

    // Field descriptor to the methods that read it and those that write it.
    private val access: Map<String, Pair<List<MethodData>, List<MethodData>>> by lazy {
        val readers = HashMap<String, MutableList<MethodData>>()
        val writers = HashMap<String, MutableList<MethodData>>()
        for (definition in definitions.values) for (method in definition.methods) {
            for (instruction in instructions(method)) {
                val field = (instruction as? ReferenceInstruction)?.reference as? FieldReference ?: continue
                val name = instruction.opcode.name
                val target = if (name.startsWith("iput") || name.startsWith("sput")) writers else readers
                target.getOrPut(fieldDescriptor(field)) { mutableListOf() } += method(method)
            }
        }
        (readers.keys + writers.keys).associateWith { Pair(readers[it].orEmpty(), writers[it].orEmpty()) }
    }

    /**
     * The thread count is ignored here. DexKit's bridge passes it to its native search engine.
     */
    fun setThreadNum(count: Int) = Unit

    /** The class by its Java name, or null when no dex of the APK defines it. */
    fun getClassData(name: String): ClassData? = definitions[descriptor(name)]?.let { classData(it.type) }

    /** The classes that the query's matcher accepts. */
    fun findClass(query: FindClass.() -> Unit): List<ClassData> {
        // A class is kept when its methods together use every string of the matcher. Nothing else
        // in the query is compared, whereas DexKit also applies the query's other conditions.
        val matcher = FindClass().apply(query).matcher
        return definitions.keys.map(::classData).filter { candidate ->
            candidate.methods.flatMap(MethodData::usingStrings).containsAll(matcher.strings)
        }
    }

    /**
     * Nothing is released here, while DexKit's close frees its native engine. This bridge holds no
     * open file: the APK is closed once create has read it.
     */
    override fun close() = Unit

    private fun classData(type: String): ClassData = classes.getOrPut(type) {
        val definition = definitions[type]
        ClassData(
            javaName(type),
            { definition?.superclass?.let(::classData) },
            { definition?.methods?.map(::method).orEmpty() },
            {
                definition?.fields?.map { field ->
                    val key = fieldDescriptor(field)
                    FieldData(field.name, javaName(field.type), field.accessFlags, { access[key]?.first.orEmpty() }, { access[key]?.second.orEmpty() })
                }.orEmpty()
            },
        )
    }

    private fun method(method: MethodReference): MethodData {
        val descriptor = methodDescriptor(method)
        return methods.getOrPut(descriptor) {
            val defined = method as? Method
                ?: definitions[method.definingClass]?.methods?.firstOrNull { methodDescriptor(it) == descriptor }
            val instructions = instructions(defined)
            MethodData(
                method.name,
                method.parameterTypes.map { javaName(it.toString()) },
                javaName(method.returnType),
                defined?.accessFlags ?: 0,
                instructions.mapNotNull { ((it as? ReferenceInstruction)?.reference as? StringReference)?.string },
                {
                    instructions.mapNotNull { ((it as? ReferenceInstruction)?.reference as? MethodReference)?.let(::method) }
                },
                descriptor,
                instructions.map { opcodes.getOpcodeValue(it.opcode)?.toInt() ?: -1 },
            )
        }
    }

    private fun methodDescriptor(method: MethodReference) =
        "${method.definingClass}->${method.name}(${method.parameterTypes.joinToString("")})${method.returnType}"

    private fun instructions(method: Method?) = method?.implementation?.instructions?.toList().orEmpty()

    companion object {
        /** Opens an APK and reads each of its classes*.dex. */
        @JvmStatic
        fun create(path: String): DexKitBridge = ZipFile(path).use { apk ->
            val definitions = LinkedHashMap<String, ClassDef>()
            apk.entries().asSequence().filter { Regex("classes\\d*\\.dex").matches(it.name) }.sortedBy { it.name }.forEach { entry ->
                val dex = DexBackedDexFile(Opcodes.getDefault(), apk.getInputStream(entry).readBytes())
                dex.classes.forEach { definitions.putIfAbsent(it.type, it) }
            }
            DexKitBridge(definitions)
        }

        private fun fieldDescriptor(field: FieldReference) = "${field.definingClass}->${field.name}:${field.type}"

        private fun descriptor(name: String): String = when {
            name.endsWith("[]") -> "[" + descriptor(name.removeSuffix("[]"))
            else -> PRIMITIVES.entries.firstOrNull { it.value == name }?.key ?: "L${name.replace('.', '/')};"
        }

        private fun javaName(descriptor: String): String = when {
            descriptor.startsWith("[") -> javaName(descriptor.substring(1)) + "[]"
            descriptor.startsWith("L") -> descriptor.substring(1, descriptor.length - 1).replace('/', '.')
            else -> PRIMITIVES.getValue(descriptor)
        }

        private val PRIMITIVES = mapOf(
            "V" to "void", "Z" to "boolean", "B" to "byte", "S" to "short", "C" to "char",
            "I" to "int", "J" to "long", "F" to "float", "D" to "double",
        )
    }
}
