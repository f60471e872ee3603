package com.facebook.imagepipeline.nativecode;

import com.facebook.soloader.nativeloader.NativeLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class a_2 {

  /**
   * Always empty and unmodifiable; adding to it throws UnsupportedOperationException.
   */
  public static final List<String> a = Collections.unmodifiableList(new ArrayList<>());

  public static void a() {
    NativeLoader.loadLibrary("imagepipeline");
  }
}
