package net.renvezo.galaxyservicepanel;

import android.os.Build;

import net.renvezo.galaxyservicepanel.compat.DexKitConfig;

/**
 * The Service Mode profile for the Android release this runs on: one per SDK level that the DexKit
 * profiles cover.
 */
public record HookProfile(String name) {
    /**
     * Null where the module has no profile for this device's SDK level.
     */
    public static HookProfile current() {
        int sdk = Build.VERSION.SDK_INT;
        if (!DexKitConfig.INSTANCE.getPROFILE_PACKAGES().containsKey(sdk)) return null;
        return new HookProfile("Android SDK " + sdk);
    }
}
