// Replacement for DexKit's class query (org.luckypray:dexkit 2.0.1), whose engine a desktop JVM
// cannot load: the matcher that DexKitEngine sets, read by the dexlib2-backed DexKitBridge.
package org.luckypray.dexkit.query

import org.luckypray.dexkit.query.matchers.ClassMatcher

class FindClass {
    internal var matcher = ClassMatcher()

    fun matcher(init: ClassMatcher.() -> Unit) {
        matcher = ClassMatcher().apply(init)
    }
}
