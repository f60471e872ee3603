/*
 * Passes the fixed name native-filters to NativeLoader.loadLibrary, which is all load() does.
 */
package com.facebook.imagepipeline.nativecode;

import com.facebook.soloader.nativeloader.NativeLoader;

public abstract class NativeFiltersLoader {

  /**
   * Has no once-only flag, so every call reaches loadLibrary again.
   */
  public static void load() {
    NativeLoader.loadLibrary("native-filters");
  }
}
