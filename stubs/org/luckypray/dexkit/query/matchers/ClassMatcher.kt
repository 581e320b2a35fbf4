// Replacement for DexKit's class matcher (org.luckypray:dexkit 2.0.1), whose engine a desktop JVM
// cannot load: a class matches when its methods use every one of the given strings.
package org.luckypray.dexkit.query.matchers

class ClassMatcher {
    internal var strings: Collection<String> = emptyList()

    fun usingStrings(strings: Collection<String>) {
        this.strings = strings
    }
}
