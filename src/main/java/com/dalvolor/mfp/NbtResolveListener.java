package com.dalvolor.mfp;

/**
 * NBT Name resolve結果コールバック
 */
interface NbtResolveListener {
    void onNBTResolved(String ipAddress);
}
