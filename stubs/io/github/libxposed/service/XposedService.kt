// Stand-in for the Xposed framework's service library (io.github.libxposed:service), which no
// registry serves: the metadata this module reads from a bound framework service.
package io.github.libxposed.service

class XposedService(
    val apiVersion: Int,
    val frameworkName: String,
    val frameworkVersionCode: Long,
)
