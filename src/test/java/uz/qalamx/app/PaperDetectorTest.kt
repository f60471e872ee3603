/*
 * Tests PaperDetector on drawn input. detect() builds a luma frame holding one rectangle, and
 * quad() turns x, y pairs into a Quad. The tests check corners at each rotation, rejected scenes,
 * warpSheet's output, and tiltAngleDeg's sign.
 */
package uz.qalamx.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import androidx.camera.core.ImageProxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class PaperDetectorTest {
  /** A 640 x 480 sensor frame at [rotation]: [surface] grey, with [sheet] grey over x 100..400, y 60..300. */
  private fun detect(rotation: Int, sheet: Int = 230, surface: Int = 40, x0: Int = 100, y0: Int = 60, x1: Int = 400, y1: Int = 300) =
    PaperDetector.detectFromImageProxy(ImageProxy(640, 480, rotation, ByteBuffer.wrap(ByteArray(640 * 480) {
      (if (it % 640 in x0 until x1 && it / 640 in y0 until y1) sheet else surface).toByte()
    }), 640))

  private fun quad(vararg xy: Float) = PaperDetector.Quad(Array(4) { PointF(xy[2 * it], xy[2 * it + 1]) })

  @Test
  fun findsTheSheetsCornersUprightAtEachRotation() {
    // The sheet's upright bounds (left, top, right, bottom), once the frame is turned by the rotation.
    val upright = mapOf(
      0 to listOf(100 / 640f, 60 / 480f, 400 / 640f, 300 / 480f),
      90 to listOf(180 / 480f, 100 / 640f, 420 / 480f, 400 / 640f),
      180 to listOf(240 / 640f, 180 / 480f, 540 / 640f, 420 / 480f),
      270 to listOf(60 / 480f, 240 / 640f, 300 / 480f, 540 / 640f),
    )
    // At 90 the frame turns clockwise into 480 x 640. The sheet's rows 60..300 become columns 480
    // - 300 = 180 to 480 - 60 = 420, and its columns 100..400 become rows.
    for ((rotation, b) in upright) {
      val q = detect(rotation)!!
      val found = q.pts.flatMap { listOf(it.x, it.y) }
      listOf(b[0], b[1], b[2], b[1], b[2], b[3], b[0], b[3]).forEachIndexed { i, e -> assertEquals("rotation $rotation", e, found[i], 0.015f) }
    }
  }

  @Test
  fun findsNoSheetWithoutContrastOrInABrightAreaThatFillsTheFrame() {
    assertNull(detect(0, sheet = 120, surface = 110))
    // A dark sheet on a bright surface makes the bright area the frame itself, which is rejected.
    assertNull(detect(0, sheet = 40, surface = 230))
    assertNull(detect(0, sheet = 40, surface = 230, x0 = 0, y0 = 0, x1 = 640, y1 = 12))
  }

  @Test
  fun warpSheetCutsOutTheSheetFlatWithinTheSizeGiven() {
    val photo = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888)
    Canvas(photo).apply {
      drawColor(Color.rgb(50, 40, 30))
      drawRect(200f, 100f, 1400f, 1100f, Paint().apply { color = Color.WHITE })
    }
    val flat = PaperDetector.warpSheet(photo, quad(0.125f, 1 / 12f, 0.875f, 1 / 12f, 0.875f, 11 / 12f, 0.125f, 11 / 12f), 600)
    // The quad covers 1200 x 1000 of the 1600 x 1200 photo; scaled so its longer side is 600, that
    // gives 600 x 500.
    assertEquals(listOf(600, 500), listOf(flat.width, flat.height))
    for ((fx, fy) in listOf(0.03f to 0.03f, 0.97f to 0.03f, 0.97f to 0.97f, 0.03f to 0.97f, 0.5f to 0.5f)) {
      assertTrue(Color.red(flat.getPixel((fx * 600).toInt(), (fy * 500).toInt())) > 240)
    }
  }

  @Test
  fun tiltAngleGivesTheSlopesSignAndSize() {
    // The top edge runs from (0.2, 0.2) to (0.8, 0.3), and atan(0.1 / 0.6) = 9.46 degrees,
    // positive when the right end is lower. The mirrored quad gives -9.46.
    assertEquals(9.46f, PaperDetector.tiltAngleDeg(quad(0.2f, 0.2f, 0.8f, 0.3f, 0.8f, 0.8f, 0.2f, 0.7f)), 0.01f)
    assertEquals(-9.46f, PaperDetector.tiltAngleDeg(quad(0.2f, 0.3f, 0.8f, 0.2f, 0.8f, 0.7f, 0.2f, 0.8f)), 0.01f)
  }
}
