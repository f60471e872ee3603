// Stand-in for CameraX's ProcessCameraProvider (androidx.camera:camera-lifecycle) and the phone's back
// camera, which it plays. The camera looks at [scene]: a Bitmap, upright as the user sees it, that
// the start or a test sets and may change at any time (null: the camera sees nothing, sends no frames
// and can take no picture). Its torch shows in [torch]. Like a phone's back camera, its sensor lies
// sideways: frames come rotated by 90 degrees, with rotationDegrees = 90.
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.Bitmap
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.nio.ByteBuffer
import java.util.concurrent.RejectedExecutionException
import kotlin.concurrent.thread

class ProcessCameraProvider private constructor() {
  private var useCases = emptyList<UseCase>()
  private var frames: Thread? = null

  @Synchronized
  fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
    // Owner and selector are ignored, and earlier use cases are unbound first, unlike CameraX,
    // which ties the use cases to the owner's lifecycle and keeps those already bound.
    unbindAll()
    this.useCases = useCases.toList()
    useCases.forEach { it.bound = true }
    val preview = useCases.filterIsInstance<Preview>().firstOrNull()
    val analysis = useCases.filterIsInstance<ImageAnalysis>().firstOrNull()
    frames = thread(isDaemon = true, name = "back-camera") { run(preview, analysis) }
    return Camera(CameraControl())
  }

  @Synchronized
  fun unbindAll() {
    useCases.forEach { it.bound = false }
    useCases = emptyList()
    frames?.interrupt()
    frames = null
  }

  /** Sends a frame of the scene about 30 times a second, a new one only once the last is closed. */
  private fun run(preview: Preview?, analysis: ImageAnalysis?) {
    var shown: Bitmap? = null
    var small: Bitmap? = null
    var sensor: ByteArray? = null
    var last: ImageProxy? = null
    try {
      while (!Thread.currentThread().isInterrupted) {
        val s = scene
        if (s !== shown) {
          shown = s
          small = s?.let(::analysisSize)
          sensor = small?.let(::sensorLuma)
          preview?.provider?.showFrame(s)
        }
        val analyzer = analysis?.analyzer
        val f = small
        if (f != null && sensor != null && analyzer != null && last?.closed != false) {
          val frame = ImageProxy(f.height, f.width, 90, ByteBuffer.wrap(sensor).asReadOnlyBuffer(), f.height)
          last = frame
          analysis.executor!!.execute { analyzer.analyze(frame) }
        }
        Thread.sleep(33)
      }
    } catch (_: InterruptedException) {
    } catch (_: RejectedExecutionException) {
    }
  }

  companion object {
    /** Analysis frames are the scene brought down to this longer edge, as a camera streams them. */
    private const val ANALYSIS_EDGE = 1280

    private fun analysisSize(scene: Bitmap): Bitmap {
      val k = ANALYSIS_EDGE / maxOf(scene.width, scene.height).toFloat()
      return if (k < 1f) Bitmap.createScaledBitmap(scene, (scene.width * k).toInt(), (scene.height * k).toInt(), true) else scene
    }

    @Volatile var scene: Bitmap? = null

    @Volatile var torch = false

    private val instance = ProcessCameraProvider()

    fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)

    /** The scene's luma as the sideways sensor sees it: sensor (x, y) is upright (width - 1 - y, x). */
    private fun sensorLuma(scene: Bitmap): ByteArray {
      val w = scene.width
      val h = scene.height
      val px = IntArray(w * h)
      scene.getPixels(px, 0, w, 0, 0, w, h)
      val luma = ByteArray(w * h)
      for (y in 0 until w) {
        for (x in 0 until h) {
          val c = px[x * w + (w - 1 - y)]
          luma[y * h + x] = ((299 * (c shr 16 and 0xFF) + 587 * (c shr 8 and 0xFF) + 114 * (c and 0xFF)) / 1000).toByte()
        }
      }
      return luma
    }
  }
}
