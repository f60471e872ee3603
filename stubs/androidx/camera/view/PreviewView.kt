// Stand-in for CameraX's PreviewView (androidx.camera:camera-view): shows the frames of the camera
// stand-in, filling the view as FILL_CENTER does.
package androidx.camera.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import androidx.camera.core.Preview
import kotlin.math.max

class PreviewView(context: Context) : View(context) {
  enum class ImplementationMode { COMPATIBLE }

  enum class ScaleType { FILL_CENTER }

  var implementationMode = ImplementationMode.COMPATIBLE
  var scaleType = ScaleType.FILL_CENTER

  @Volatile private var frame: Bitmap? = null
  private val paint = Paint(Paint.FILTER_BITMAP_FLAG)

  val surfaceProvider = Preview.SurfaceProvider { frame = it; postInvalidate() }

  /**
   * Draws the latest frame as a bitmap itself, always filling the view from its center whatever
   * scaleType holds, unlike CameraX, which shows the camera through a SurfaceView or TextureView.
   */
  override fun onDraw(canvas: Canvas) {
    val f = frame ?: return
    val scale = max(width.toFloat() / f.width, height.toFloat() / f.height)
    canvas.save()
    canvas.translate((width - f.width * scale) / 2f, (height - f.height * scale) / 2f)
    canvas.scale(scale, scale)
    canvas.drawBitmap(f, 0f, 0f, paint)
    canvas.restore()
  }
}
