/*
 * Loads the static-webp native library through NativeLoader, skipping the call once a load has
 * returned without throwing.
 */
package com.facebook.imagepipeline.nativecode;

import com.facebook.soloader.nativeloader.NativeLoader;

public abstract class StaticWebpNativeLoader {

  private static boolean sInitialized = false;

  /**
   * The class lock and flag let concurrent callers load only once.
   */
  public static synchronized void ensure() {
    if (!sInitialized) {
      NativeLoader.loadLibrary("static-webp");
      sInitialized = true;
    }
  }
}
