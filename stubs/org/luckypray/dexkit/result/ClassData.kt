// Replacement for DexKit's results (org.luckypray:dexkit 2.0.1), whose engine a desktop JVM cannot
// load: what the dexlib2-backed DexKitBridge read of a class, a method and a field, with names in
// Java form and descriptors in dex form ("Lcom/a/B;->run(I)V").
package org.luckypray.dexkit.result

class ClassData internal constructor(
    val name: String,
    superClass: () -> ClassData?,
    methods: () -> List<MethodData>,
    fields: () -> List<FieldData>,
) {
    val superClass by lazy(superClass)
    val methods by lazy(methods)
    val fields by lazy(fields)
}

class MethodData internal constructor(
    val name: String,
    val paramTypeNames: List<String>,
    val returnTypeName: String,
    val modifiers: Int,
    val usingStrings: List<String>,
    invokes: () -> List<MethodData>,
    val descriptor: String,
    val opCodes: List<Int>,
) {
    val invokes by lazy(invokes)
}

class FieldData internal constructor(
    val name: String,
    val typeName: String,
    val modifiers: Int,
    readers: () -> List<MethodData>,
    writers: () -> List<MethodData>,
) {
    val readers by lazy(readers)
    val writers by lazy(writers)
}
