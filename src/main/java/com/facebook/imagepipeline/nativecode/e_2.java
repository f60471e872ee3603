package com.facebook.imagepipeline.nativecode;

import nativeloader.LibraryLoader;

public abstract class e_2 {

  private static boolean a = false;

  /**
   * The class lock and flag let concurrent callers load only once.
   */
  public static synchronized void a() {
    if (!a) {
      LibraryLoader.loadLibrary("static-webp");
      a = true;
    }
  }
}
