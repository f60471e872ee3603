/*
 * Runs a scripted session under Robolectric and prints what JavaScript would see. It mounts
 * QalamSmartCamera with props from system properties and shows each -Dscenes image to the camera,
 * with a bare surface between them. If the first scene yielded a QR, it repeats that scene around
 * removeSeenQr and resetSeenQrs. It then calls captureNow before and after unmounting, and finally
 * plays the scanner twice, returning -Dpages and then cancelling.
 */
package uz.qalamx.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.camera.lifecycle.ProcessCameraProvider
import com.facebook.react.bridge.ReactMethod
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start: plays the React Native host, its JavaScript and its user, on images that the user made.
 * The README's start command runs it (`mvn test` does not); its input comes as -D options there.
 */
@RunWith(RobolectricTestRunner::class)
class HostStart {
  private val host = Host { name, data -> println("  JS <- $name $data") }

  /**
   * An empty value counts as absent, so -Dname= acts as if the option were not passed.
   */
  private fun option(name: String): String? = System.getProperty(name)?.takeIf { it.isNotEmpty() }

  private fun images(name: String) = option(name)?.split(",")?.map { File(it.trim()).absoluteFile }.orEmpty()

  /** Calls a module's @ReactMethod by its name, as JavaScript does; the promise goes last. */
  private fun call(module: String, method: String, vararg args: Any?): JsPromise {
    val m = host.modules.getValue(module)
    // The first method with this name and @ReactMethod wins; if there is none, first() throws
    // NoSuchElementException.
    val target = m.javaClass.methods.first { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
    println("== JS calls $module.$method(${args.joinToString()})")
    val promise = JsPromise()
    // More parameters than arguments means a trailing Promise, which gets the JsPromise; otherwise
    // the promise is returned unsettled.
    if (target.parameterCount > args.size) target.invoke(m, *args, promise) else target.invoke(m, *args)
    return promise
  }

  private fun settle(promise: JsPromise) {
    host.runUntil(5000) { promise.settled }
    println("  JS <- $promise")
  }

  /** Shows [scene] to the camera for [seconds]; with [screenshot], writes the window's picture once the sheet is found. */
  private fun look(label: String, scene: Bitmap, seconds: Long = 3, screenshot: File? = null) {
    println("== the camera sees $label")
    ProcessCameraProvider.scene = scene
    if (screenshot != null) {
      // Stops waiting at the first detected state, so the picture shows the view after detection
      // when there is one.
      host.runUntil(seconds * 1000) { host.events("QalamSmartCamera:state").any { it["detected"] == true } }
      screenshot.parentFile.mkdirs()
      screenshot.outputStream().use { host.screenshot().compress(Bitmap.CompressFormat.PNG, 100, it) }
      println("== screenshot of the window: $screenshot")
    }
    host.runUntil(seconds * 1000)
  }

  @Test
  fun run() {
    println("== the host registers: modules ${host.modules.keys}, view managers ${host.viewManagers.keys}")
    // Absent options give null props; toBoolean is true only for the text true, in any letter
    // case.
    val props = listOf("autoCapture", "torch", "paused").associateWith { option(it)?.toBoolean() }
    val view = host.mount(props)
    println("== mounted <QalamSmartCamera ${props.entries.joinToString(" ")} /> in the window")
    val scenes = images("scenes").map { it.name to checkNotNull(BitmapFactory.decodeFile(it.path)) { "Cannot read $it" } }
    scenes.forEachIndexed { i, (name, scene) ->
      if (i > 0) look("the bare surface: the sheet is taken away", host.bareSurface(scenes[i - 1].second), 1)
      look(name, scene, screenshot = File(option("screenshot") ?: "target/start-screenshot.png").absoluteFile.takeIf { i == 0 })
      println("== torch: ${if (ProcessCameraProvider.torch) "on" else "off"}")
    }
    // Without scenes both values are null, so the QR rounds and the mounted captureNow are
    // skipped.
    val (name, scene) = scenes.firstOrNull() ?: (null to null)
    val qr = host.events("QalamSmartCamera:captured").firstNotNullOfOrNull { it["qr"] as String? }
    if (scene != null && qr != null) {
      for (method in listOf("removeSeenQr", "resetSeenQrs")) {
        look("the bare surface", host.bareSurface(scene), 1)
        look("$name again", scene)
        if (method == "removeSeenQr") call("QalamCameraControl", method, qr) else call("QalamCameraControl", method)
        host.runUntil(3000)
      }
    }
    if (scene != null) settle(call("QalamCameraControl", "captureNow")).also { host.runUntil(2000) }
    host.unmount(view)
    println("== unmounted <QalamSmartCamera />")
    settle(call("QalamCameraControl", "captureNow"))
    // Each given page is passed as a file URI; with none, only the cancelled scan runs.
    images("pages").takeIf { it.isNotEmpty() }?.let { pages -> scan(pages.map { Uri.fromFile(it) }) }
    scan(null)
  }

  /** The scanner's screen: shows what it was opened with, then returns [pages], or the user cancels. */
  private fun scan(pages: List<Uri>?) {
    host.installScanner()
    // pageLimit defaults to 10; without allowGallery, null.toBoolean() gives false.
    val promise = call("QalamDocScanner", "scanPages", option("pageLimit")?.toInt() ?: 10, option("allowGallery").toBoolean())
    host.runUntil(5000) { host.scanRequest() != null || promise.settled }
    host.scanRequest()?.extras?.let { extras ->
      println("  the scanner opens with " + extras.keySet().sorted().joinToString { "$it=${extras.get(it).let { v -> (v as? IntArray)?.toList() ?: v }}" })
      // Returned pages are cut to the limit the scanner was opened with; for example, five pages
      // with limit 3 return the first three.
      val taken = pages?.take(extras.getInt(GmsDocumentScannerOptions.EXTRA_PAGE_LIMIT))
      println("  the user " + if (taken == null) "cancels" else "scans ${taken.size} page(s): $taken")
      host.answerScan(if (taken == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, taken)
    }
    settle(promise)
  }
}
