package uz.qalamx.app

import com.facebook.imagepipeline.nativecode.a_2
import com.facebook.imagepipeline.nativecode.b_2
import com.facebook.imagepipeline.nativecode.d_2
import com.facebook.imagepipeline.nativecode.e_2
import com.facebook.soloader.nativeloader.NativeLoader
import com.facebook.soloader.nativeloader.SystemDelegate
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class NativeLoadersTest {
  @Test
  fun eachLoaderLoadsItsLibraryAndD2AndE2KeepThatTheyDid() {
    // The host (React Native's SoLoader.init) initialises NativeLoader before anything loads.
    NativeLoader.initIfUninitialized(SystemDelegate())
    a_2.a()
    b_2.a()
    d_2.a()
    e_2.a()
    d_2.a()
    e_2.a()
    val mapped = File("/proc/self/maps").readText()
    for (name in listOf("imagepipeline", "native-filters", "native-imagetranscoder", "static-webp")) {
      assertTrue(name, mapped.contains("/lib$name.so"))
    }
    for (loader in listOf(d_2::class.java, e_2::class.java)) {
      assertTrue(loader.getDeclaredField("a").apply { isAccessible = true }.getBoolean(null))
    }
  }
}
