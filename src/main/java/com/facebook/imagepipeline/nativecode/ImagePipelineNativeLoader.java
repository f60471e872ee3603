/*
 * Loads the imagepipeline native library through NativeLoader on every load() call, with no flag
 * to skip repeats, and exposes an empty dependency list.
 */
package com.facebook.imagepipeline.nativecode;

import com.facebook.soloader.nativeloader.NativeLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ImagePipelineNativeLoader {

  /**
   * Always empty and unmodifiable; adding to it throws UnsupportedOperationException.
   */
  public static final List<String> DEPENDENCIES = Collections.unmodifiableList(new ArrayList<>());

  public static void load() {
    NativeLoader.loadLibrary("imagepipeline");
  }
}
