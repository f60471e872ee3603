package com.facebook.imagepipeline.nativecode;

import nativeloader.LibraryLoader;

public abstract class b_2 {

  /**
   * Has no once-only flag, so every call reaches loadLibrary again.
   */
  public static void a() {
    LibraryLoader.loadLibrary("native-filters");
  }
}
