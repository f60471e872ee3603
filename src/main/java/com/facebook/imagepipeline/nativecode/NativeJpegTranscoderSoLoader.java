/*
 * After one successful load, ensure() returns at once. The class lock covers both the check and
 * the flag's update.
 */
package com.facebook.imagepipeline.nativecode;

import com.facebook.soloader.nativeloader.NativeLoader;

public abstract class NativeJpegTranscoderSoLoader {

  private static boolean sInitialized = false;

  public static synchronized void ensure() {
    if (!sInitialized) {
      NativeLoader.loadLibrary("native-imagetranscoder");
      // Set only after loading, so a throwing load retries next call.
      sInitialized = true;
    }
  }
}
