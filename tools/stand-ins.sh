#!/usr/bin/env bash
# Build step (process-classes): builds the native stand-in for DexKit's engine into
# target/native/libdexkit.so, and dexes the Service Mode stand-in's classes with D8 into
# target/service-mode.apk, the APK that DexKitProvider explores.
# Usage: stand-ins.sh <project dir> <build dir>
set -euo pipefail
project=$1
build=$2
mkdir -p "$build/native"
gcc -shared -fPIC -o "$build/native/libdexkit.so" "$project/stubs/dexkit.c"
rm -f "$build/service-mode.apk" "$build/service-mode.zip"
# D8 writes archives named .zip or .jar only.
java -cp "$build/tools/r8.jar" com.android.tools.r8.D8 --release --min-api 30 --no-desugaring \
    --output "$build/service-mode.zip" "$build"/classes/com/sec/android/RilServiceModeApp/*.class
mv "$build/service-mode.zip" "$build/service-mode.apk"
