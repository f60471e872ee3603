package com.facebook.imagepipeline.nativecode;

import nativeloader.LibraryLoader;

public abstract class d_2 {

  private static boolean a = false;

  public static synchronized void a() {
    if (!a) {
      LibraryLoader.loadLibrary("native-imagetranscoder");
      // Set only after loading, so a throwing load retries next call.
      a = true;
    }
  }
}
