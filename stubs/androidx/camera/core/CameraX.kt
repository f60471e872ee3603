// Stand-in for CameraX's core (androidx.camera:camera-core), which needs a camera device: the use
// cases and frames that QalamSmartCameraView works with. The back camera itself is played by
// androidx.camera.lifecycle.ProcessCameraProvider.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.media.Image
import android.net.Uri
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.Executor

annotation class ExperimentalGetImage

class Camera(val cameraControl: CameraControl)

class CameraControl {
  /**
   * Returns nothing and only sets ProcessCameraProvider.torch, unlike CameraX, whose enableTorch
   * returns a ListenableFuture and switches the device torch.
   */
  fun enableTorch(torch: Boolean) { ProcessCameraProvider.torch = torch }
}

class CameraSelector private constructor() {
  companion object {
    @JvmField val DEFAULT_BACK_CAMERA = CameraSelector()
  }
}

abstract class UseCase {
  @Volatile internal var bound = false
}

class Preview private constructor() : UseCase() {
  /** Where the camera shows what it sees: a null frame when it sees nothing. */
  fun interface SurfaceProvider {
    fun showFrame(frame: Bitmap?)
  }

  internal var provider: SurfaceProvider? = null

  fun setSurfaceProvider(surfaceProvider: SurfaceProvider) { provider = surfaceProvider }

  class Builder {
    /**
     * This and the other builders' setters ignore their argument and return the builder, unlike
     * CameraX, where they set resolution, backpressure or capture mode.
     */
    fun setResolutionSelector(selector: ResolutionSelector) = this

    fun build() = Preview()
  }
}

class ImageAnalysis private constructor() : UseCase() {
  fun interface Analyzer {
    fun analyze(image: ImageProxy)
  }

  internal var executor: Executor? = null
  internal var analyzer: Analyzer? = null

  fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
    this.executor = executor
    this.analyzer = analyzer
  }

  class Builder {
    fun setBackpressureStrategy(strategy: Int) = this

    fun setResolutionSelector(selector: ResolutionSelector) = this

    fun build() = ImageAnalysis()
  }

  companion object {
    const val STRATEGY_KEEP_ONLY_LATEST = 0
  }
}

class ImageCaptureException(message: String, cause: Throwable? = null) : Exception(message, cause)

class ImageCapture private constructor() : UseCase() {
  class OutputFileOptions private constructor(val file: File) {
    class Builder(private val file: File) {
      fun build() = OutputFileOptions(file)
    }
  }

  class OutputFileResults(val savedUri: Uri)

  interface OnImageSavedCallback {
    fun onImageSaved(output: OutputFileResults)

    fun onError(exception: ImageCaptureException)
  }

  /** Writes what the camera sees, at full size, as a JPEG to the options' file. */
  fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
    val scene = ProcessCameraProvider.scene
    executor.execute {
      try {
        check(bound) { "Camera is closed" }
        checkNotNull(scene) { "The camera sees nothing" }
        FileOutputStream(options.file).use { check(scene.compress(Bitmap.CompressFormat.JPEG, 95, it)) }
        callback.onImageSaved(OutputFileResults(Uri.fromFile(options.file)))
      } catch (e: Exception) {
        // Carries only a message, unlike CameraX's ImageCaptureException, which also has an error
        // code.
        callback.onError(ImageCaptureException(e.message ?: "Capture failed", e))
      }
    }
  }

  class Builder {
    fun setCaptureMode(mode: Int) = this

    fun setResolutionSelector(selector: ResolutionSelector) = this

    fun build() = ImageCapture()
  }

  companion object {
    const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
  }
}

/**
 * A camera frame: its luma as plane 0 ([buffer] of [width] x [height], with its strides), to be
 * turned by [rotationDegrees] clockwise to stand upright.
 */
class ImageProxy(
  val width: Int,
  val height: Int,
  rotationDegrees: Int,
  buffer: ByteBuffer,
  rowStride: Int,
  pixelStride: Int = 1,
) : AutoCloseable {
  class ImageInfo(val rotationDegrees: Int)

  class PlaneProxy(val buffer: ByteBuffer, val rowStride: Int, val pixelStride: Int)

  val imageInfo = ImageInfo(rotationDegrees)
  /**
   * A single luma plane, unlike CameraX, whose YUV_420_888 frames carry three planes: Y, U and V.
   */
  val planes = arrayOf(PlaneProxy(buffer, rowStride, pixelStride))

  @Volatile var closed = false
    private set

  @ExperimentalGetImage
  val image: Image = FrameImage(this)

  override fun close() { closed = true }
}

/** The android.media.Image over a frame's plane. */
private class FrameImage(private val frame: ImageProxy) : Image() {
  private val plane = object : Plane() {
    override fun getRowStride() = frame.planes[0].rowStride

    override fun getPixelStride() = frame.planes[0].pixelStride

    override fun getBuffer(): ByteBuffer = frame.planes[0].buffer.duplicate()
  }

  override fun getFormat() = ImageFormat.YUV_420_888

  override fun getWidth() = frame.width

  override fun getHeight() = frame.height

  override fun getTimestamp() = 0L

  override fun getTransform() = 0

  override fun getScalingMode() = 0

  override fun getPlanes() = arrayOf<Plane>(plane)

  override fun close() {}
}
