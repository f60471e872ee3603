package com.facebook.imagepipeline.nativecode;

import com.facebook.soloader.nativeloader.NativeLoader;

public abstract class b_2 {

  /**
   * Has no once-only flag, so every call reaches loadLibrary again.
   */
  public static void a() {
    NativeLoader.loadLibrary("native-filters");
  }
}
