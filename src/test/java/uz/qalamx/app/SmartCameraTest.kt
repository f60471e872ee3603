/*
 * Runs QalamSmartCameraView through Host while the test ProcessCameraProvider shows a drawn scene.
 * sheet() paints a light page, optionally with a QR code, on a dark 480 x 640 surface. Tests read
 * the state, captured and error events, and use shows() to find the polygon's colours in window
 * screenshots. stopCamera clears the scene and unbinds every use case after each test, so no
 * camera work carries into the next.
 */
package uz.qalamx.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.view.View
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.math.max

@RunWith(RobolectricTestRunner::class)
class SmartCameraTest {
  private val host = Host()
  private val control = host.modules.getValue("QalamCameraControl") as QalamCameraControlModule
  private val green = Color.parseColor("#c9e94b")
  private val red = Color.parseColor("#f87171")

  private fun states() = host.events("QalamSmartCamera:state")

  private fun captured() = host.events("QalamSmartCamera:captured")

  private fun detected() = host.runUntil(5000) { states().any { it["detected"] == true } }

  /** A light sheet over x 60..340, y 100..480 of a dark 480 x 640 surface, with [qr] printed on it. */
  private fun sheet(qr: String?) = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888).apply {
    val canvas = Canvas(this)
    canvas.drawColor(Color.rgb(60, 45, 35))
    canvas.drawRect(60f, 100f, 340f, 480f, Paint().apply { color = Color.rgb(240, 238, 230) })
    // Width and height 0 give one matrix cell per module, quiet zone included. With no QR, this
    // returns from apply and leaves a plain sheet.
    val modules = qr?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, 0, 0) } ?: return@apply
    for (y in 0 until modules.height) for (x in 0 until modules.width) {
      // Each cell becomes a 5 px square starting at (170, 110). For example, a 29-cell matrix
      // spans 145 px and ends at x 315, inside the sheet's right edge at 340.
      if (modules[x, y]) canvas.drawRect(170f + 5 * x, 110f + 5 * y, 175f + 5 * x, 115f + 5 * y, Paint())
    }
  }

  /** Whether the window shows [color] within 4 pixels of the scene's point (x, y), or anywhere. */
  private fun shows(color: Int, view: View, x: Int? = null, y: Int? = null): Boolean {
    val shot = host.screenshot()
    val at = IntArray(2).also { view.getLocationInWindow(it) }
    // Assumes the scene covers the view and is centred. For example, a 1080 x 1920 view gives
    // scale max(2.25, 3) = 3, a 1440 px wide scene and an x offset of -180.
    val scale = max(view.width / 480f, view.height / 640f)
    val cx = ((x ?: 240) * scale + (view.width - 480 * scale) / 2 + at[0]).toInt()
    val cy = ((y ?: 320) * scale + (view.height - 640 * scale) / 2 + at[1]).toInt()
    // Without a point, the search box is 2001 px square around the centre, in effect the whole
    // window; with a point, it is 9 x 9.
    val r = if (x == null) 1000 else 4
    return (cy - r..cy + r).any { py -> (cx - r..cx + r).any { px -> px in 0 until shot.width && py in 0 until shot.height && shot.getPixel(px, py) == color } }
  }

  @After
  fun stopCamera() {
    ProcessCameraProvider.scene = null
    ProcessCameraProvider.getInstance(host.activity).get().unbindAll()
  }

  @Test
  fun sheetInViewGivesStatesAndAPolygonOverIt() {
    val view = host.mount(mapOf("autoCapture" to false))
    host.runUntil(300)
    assertFalse(shows(green, view))
    ProcessCameraProvider.scene = sheet(null)
    assertTrue(detected())
    val state = states().last()
    assertEquals(setOf("detected", "stablePct", "hint", "qr", "duplicate", "waitingNext", "angleDeg"), state.keys)
    assertEquals(0, state["angleDeg"])
    // (60, 290) and (200, 100) lie on the sheet's left and top edges and (200, 290) lies inside
    // it, so green must trace only the outline.
    assertTrue(shows(green, view, 60, 290) && shows(green, view, 200, 100) && !shows(green, view, 200, 290))
  }

  @Test
  fun heldSheetIsCapturedFlatThenTheNextOneAfterItIsTakenAway() {
    host.mount()
    val first = sheet("SHEET-1")
    ProcessCameraProvider.scene = first
    assertTrue(host.runUntil(8000) { captured().isNotEmpty() })
    val shot = captured()[0]
    assertEquals("SHEET-1", shot["qr"])
    assertEquals(true, shot["deskewed"])
    val file = File(Uri.parse(shot["uri"] as String).path!!)
    assertEquals(listOf(0xFF, 0xD8), file.readBytes().take(2).map { it.toInt() and 0xFF })
    val jpeg = BitmapFactory.decodeFile(file.path)
    assertEquals(listOf(shot["width"], shot["height"]), listOf(jpeg.width, jpeg.height))
    // Near-white corners and a point below the QR hold only if the file is the sheet cut out,
    // without the dark surface.
    for ((fx, fy) in listOf(0.04f to 0.04f, 0.04f to 0.96f, 0.96f to 0.96f, 0.5f to 0.7f)) {
      assertTrue(Color.red(jpeg.getPixel((fx * jpeg.width).toInt(), (fy * jpeg.height).toInt())) > 200)
    }
    // The view waits for the sheet to leave; a second of bare surface lets it capture SHEET-2.
    assertTrue(host.runUntil(2000) { states().last()["waitingNext"] == true })
    ProcessCameraProvider.scene = host.bareSurface(first)
    host.runUntil(1000)
    ProcessCameraProvider.scene = sheet("SHEET-2")
    assertTrue(host.runUntil(8000) { captured().size == 2 })
    assertEquals("SHEET-2", captured()[1]["qr"])
  }

  @Test
  fun capturedQrIsADuplicateUntilRemovedOrReset() {
    val view = host.mount()
    val sheet = sheet("SHEET-A")
    ProcessCameraProvider.scene = sheet
    assertTrue(host.runUntil(8000) { captured().size == 1 })
    for ((n, release) in listOf<Pair<Int, () -> Unit>>(1 to { control.removeSeenQr("SHEET-A") }, 2 to { control.resetSeenQrs() })) {
      ProcessCameraProvider.scene = host.bareSurface(sheet)
      host.runUntil(1000)
      ProcessCameraProvider.scene = sheet
      val seen = states().size
      // Only states since the sheet came back count, so a detection from before the release step
      // cannot satisfy the wait.
      assertTrue(host.runUntil(3000) { states().drop(seen).any { it["detected"] == true && it["duplicate"] == true } })
      assertEquals("Bu varaqa allaqachon olingan!", states().last()["hint"])
      assertTrue(shows(red, view))
      // A duplicate is not captured: after 1.5 s the count still equals n.
      host.runUntil(1500)
      assertEquals(n, captured().size)
      // The first round removes this one QR and the second clears all; either way the sheet is
      // captured again.
      release()
      assertTrue(host.runUntil(8000) { captured().size == n + 1 })
    }
  }

  @Test
  fun captureNowCapturesOrRejectsWithoutCamera() {
    val view = host.mount(mapOf("autoCapture" to false))
    ProcessCameraProvider.scene = sheet(null)
    assertTrue(detected())
    val promise = JsPromise().also { control.captureNow(it) }
    // Resolved within the call, before the picture is saved; the captured event comes later.
    assertEquals(true, promise.value)
    assertTrue(host.runUntil(5000) { captured().isNotEmpty() })
    host.unmount(view)
    assertEquals("NO_CAMERA", JsPromise().also { control.captureNow(it) }.code)
  }

  @Test
  fun viewAttachedAgainStillCaptures() {
    val view = host.mount()
    host.runUntil(300)
    host.unmount(view)
    host.runUntil(300)
    // The same instance goes back into the window and must capture again after its detach.
    host.activity.setContentView(view)
    ProcessCameraProvider.scene = sheet("SHEET-R")
    assertTrue(host.runUntil(8000) { captured().isNotEmpty() })
    assertEquals("SHEET-R", captured()[0]["qr"])
  }

  @Test
  fun propsTakeEffectByTheirJavaScriptNames() {
    ProcessCameraProvider.torch = false
    val manager = host.viewManagers.getValue("QalamSmartCamera") as QalamSmartCameraViewManager
    val view = host.mount(mapOf("autoCapture" to false, "torch" to true)) as QalamSmartCameraView
    ProcessCameraProvider.scene = sheet(null)
    // Full stability without autoCapture still brings no capture, as the next second checks.
    assertTrue(host.runUntil(5000) { states().any { it["stablePct"] == 100 } })
    host.runUntil(1000)
    assertTrue(captured().isEmpty())
    assertTrue(ProcessCameraProvider.torch)
    manager.updateProperties(view, mapOf("torch" to false, "paused" to true))
    assertFalse(ProcessCameraProvider.torch)
    host.runUntil(300)
    val seen = states().size
    host.runUntil(1000)
    // While paused, the count of state events stays fixed and no polygon shows.
    assertEquals(seen, states().size)
    assertFalse(shows(green, view))
    // Null props restore the view's defaults, which here unpause it and turn auto-capture on.
    manager.updateProperties(view, mapOf("paused" to null, "autoCapture" to null))
    assertTrue(host.runUntil(8000) { captured().isNotEmpty() })
  }

  @Test
  fun failedCaptureEmitsAnError() {
    host.mount(mapOf("autoCapture" to false))
    ProcessCameraProvider.scene = sheet(null)
    assertTrue(detected())
    // With no scene, the camera's takePicture fails with The camera sees nothing, which reaches
    // JavaScript as the error event's message.
    ProcessCameraProvider.scene = null
    control.captureNow(JsPromise())
    assertTrue(host.runUntil(5000) { host.events("QalamSmartCamera:error").isNotEmpty() })
    assertEquals("The camera sees nothing", host.events("QalamSmartCamera:error")[0]["message"])
  }
}
