/*
 * Loads every image-pipeline native library for real after initialising NativeLoader with a
 * SystemDelegate, calling each ensure loader twice. It then checks that /proc/self/maps lists each
 * lib<name>.so and that both ensure loaders' private sInitialized flags were set.
 */
package uz.qalamx.app

import com.facebook.imagepipeline.nativecode.ImagePipelineNativeLoader
import com.facebook.imagepipeline.nativecode.NativeFiltersLoader
import com.facebook.imagepipeline.nativecode.NativeJpegTranscoderSoLoader
import com.facebook.imagepipeline.nativecode.StaticWebpNativeLoader
import com.facebook.soloader.nativeloader.NativeLoader
import com.facebook.soloader.nativeloader.SystemDelegate
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class NativeLoadersTest {
  @Test
  fun eachLoaderLoadsItsLibraryAndTheEnsuringOnesKeepThatTheyDid() {
    // The host (React Native's SoLoader.init) initialises NativeLoader before anything loads.
    NativeLoader.initIfUninitialized(SystemDelegate())
    ImagePipelineNativeLoader.load()
    NativeFiltersLoader.load()
    NativeJpegTranscoderSoLoader.ensure()
    StaticWebpNativeLoader.ensure()
    NativeJpegTranscoderSoLoader.ensure()
    StaticWebpNativeLoader.ensure()
    // Lists the files mapped into this process, so the check needs Linux.
    val mapped = File("/proc/self/maps").readText()
    for (name in listOf("imagepipeline", "native-filters", "native-imagetranscoder", "static-webp")) {
      assertTrue(name, mapped.contains("/lib$name.so"))
    }
    for (loader in listOf(NativeJpegTranscoderSoLoader::class.java, StaticWebpNativeLoader::class.java)) {
      // Reflection reads the private flag; getBoolean(null) works because the field is static.
      assertTrue(loader.getDeclaredField("sInitialized").apply { isAccessible = true }.getBoolean(null))
    }
  }
}
