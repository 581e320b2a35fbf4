/*
 * Stand-in for DexKit's native engine (libdexkit.so from org.luckypray:dexkit 2.0.1), which is
 * built for Android's libc and cannot load in a desktop JVM. It holds nothing: the build compiles
 * it with gcc so that DexKitEngine's System.loadLibrary("dexkit") succeeds, while the stand-in
 * DexKitBridge in stubs/org/luckypray/dexkit does the work in Java.
 */
