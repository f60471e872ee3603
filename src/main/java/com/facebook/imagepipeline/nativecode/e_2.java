package com.facebook.imagepipeline.nativecode;

import com.facebook.soloader.nativeloader.NativeLoader;

public abstract class e_2 {

  private static boolean a = false;

  /**
   * The class lock and flag let concurrent callers load only once.
   */
  public static synchronized void a() {
    if (!a) {
      NativeLoader.loadLibrary("static-webp");
      a = true;
    }
  }
}
