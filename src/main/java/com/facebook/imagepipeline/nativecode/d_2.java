package com.facebook.imagepipeline.nativecode;

import com.facebook.soloader.nativeloader.NativeLoader;

public abstract class d_2 {

  private static boolean a = false;

  public static synchronized void a() {
    if (!a) {
      NativeLoader.loadLibrary("native-imagetranscoder");
      // Set only after loading, so a throwing load retries next call.
      a = true;
    }
  }
}
