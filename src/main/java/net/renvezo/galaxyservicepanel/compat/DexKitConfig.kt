/*
 * Fixed target packages, classes and per-SDK package sets that the provider and package receiver
 * read to pick which apps get bindings and which callers are served.
 */
package net.renvezo.galaxyservicepanel.compat

object DexKitConfig {
    val MODULE_VERSION: Int get() = 14
    const val SCHEMA = 2
    const val PROFILE_HASH = "47ef295f60b3a7b7ebb039a8bf49ddec47deab4a37df8d82c5080a7dfe2a110f"
    const val MODULE_ID = "net.renvezo.galaxyservicepanel"
    val FEATURE_PREFIXES = setOf<String>()
    val TARGETS = setOf("com.sec.android.RilServiceModeApp")
    val HOSTS = setOf("com.sec.android.RilServiceModeApp")
    val CLASSES_BY_TARGET = mapOf("com.sec.android.RilServiceModeApp" to listOf("com.sec.android.RilServiceModeApp.ServiceModeApp"))
    val KNOWN_VERSIONS = mapOf("com.sec.android.RilServiceModeApp" to setOf(35L, 37L))
    /**
     * Keyed by Build.VERSION.SDK_INT; the provider skips any target not in the current SDK's set.
     */
    val PROFILE_PACKAGES = mapOf(35 to setOf("com.sec.android.RilServiceModeApp"), 36 to setOf("com.sec.android.RilServiceModeApp"), 37 to setOf("com.sec.android.RilServiceModeApp"))
}
