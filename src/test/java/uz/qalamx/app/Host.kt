/*
 * Builds a React Native host for Robolectric tests: a resumed HostActivity, a
 * ReactApplicationContext with it as the current activity, the modules and view managers of
 * QalamDocScannerPackage keyed by name, and an emitter that records events. Tests mount the camera
 * view and pump the main looper with runUntil. They play the scanner by calling installScanner
 * first so the launch resolves, then scanRequest to read the pending intent and answerScan to
 * return a result through onActivityResult.
 */
package uz.qalamx.app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.IntentFilter
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboIntentSender
import java.util.concurrent.CopyOnWriteArrayList

/** The React Native app's activity: a LifecycleOwner, as React Native's activity is. */
class HostActivity : Activity(), LifecycleOwner {
  /**
   * Always RESUMED with observers ignored, so code that checks this owner's state sees it active
   * but never receives lifecycle callbacks.
   */
  override val lifecycle = object : Lifecycle() {
    override val currentState get() = State.RESUMED

    override fun addObserver(observer: LifecycleObserver) {}

    override fun removeObserver(observer: LifecycleObserver) {}
  }
}

/**
 * The React Native host, as the app joins this module: its activity, the app's context with that
 * activity current, the package's modules and view managers by their JavaScript names, and the
 * JavaScript side, which keeps every event it receives.
 */
class Host(private val onEvent: (String, WritableMap) -> Unit = { _, _ -> }) {
  val activity: HostActivity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
  val context = ReactApplicationContext(activity.application).apply { onHostResume(activity) }
  // Copy-on-write, so events(name) iterates a snapshot even while new events are appended.
  val events = CopyOnWriteArrayList<Pair<String, WritableMap>>()
  private val pkg = QalamDocScannerPackage()
  val modules = pkg.createNativeModules(context).associateBy { it.getName() }
  val viewManagers = pkg.createViewManagers(context).associateBy { it.getName() }

  init {
    // Events emitted through the context land here; the cast requires each payload to be a
    // WritableMap.
    context.javaScript = RCTDeviceEventEmitter { name, data ->
      events += name to data as WritableMap
      onEvent(name, data)
    }
  }

  /** `<QalamSmartCamera {...props} />`, filling the activity's window. */
  fun mount(props: Map<String, Any?> = emptyMap()): View {
    @Suppress("UNCHECKED_CAST")
    val manager = viewManagers.getValue("QalamSmartCamera") as ViewManager<View, *>
    val view = manager.createViewInstance(ThemedReactContext(context, activity))
    // Props go in by their JavaScript names, as a map, before the view becomes the window's
    // content.
    manager.updateProperties(view, props)
    activity.setContentView(view)
    return view
  }

  fun unmount(view: View) = (view.parent as ViewGroup).removeView(view)

  /** What the window shows. */
  fun screenshot(): Bitmap {
    val root = activity.window.decorView
    // Needs a laid-out window: a zero width or height makes createBitmap throw
    // IllegalArgumentException.
    return Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
  }

  /** What the camera sees once the sheet is taken away from [scene]: the bare surface, its corner's colour. */
  fun bareSurface(scene: Bitmap): Bitmap =
    Bitmap.createBitmap(scene.width, scene.height, Bitmap.Config.ARGB_8888).apply { eraseColor(scene.getPixel(0, 0)) }

  /** Runs the main looper for up to [ms] of real time, until [done]. */
  fun runUntil(ms: Long, done: () -> Boolean = { false }): Boolean {
    // Counts real time, not looper time. Idling and then sleeping 10 ms per turn lets work on
    // other threads post back before done() is checked again.
    val end = System.nanoTime() + ms * 1_000_000
    while (System.nanoTime() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      if (done()) return true
      Thread.sleep(10)
    }
    return false
  }

  fun events(name: String) = events.filter { it.first == name }.map { it.second }

  /** Makes the document scanner's screen present, so that ACTION_SCAN has somewhere to go. */
  fun installScanner() {
    val screen = ComponentName(activity, "DocumentScannerScreen")
    shadowOf(activity.packageManager).addActivityIfNotPresent(screen)
    shadowOf(activity.packageManager).addIntentFilterForActivity(screen, IntentFilter(GmsDocumentScannerOptions.ACTION_SCAN))
  }

  private var answered: Any? = null

  /** The scanner's launch intent, as the scanner's screen gets it, or null when none waits for an answer. */
  fun scanRequest(): Intent? = shadowOf(activity).lastIntentSenderRequest?.takeIf { it !== answered }?.let {
    shadowOf((it.intentSender as RoboIntentSender).pendingIntent).savedIntent
  }

  /** The scanner's screen answers its launch with [pages], as React Native's activity forwards it. */
  fun answerScan(resultCode: Int, pages: List<Uri>?) {
    val data = pages?.let { uris ->
      Intent().apply {
        // The first URI opens the ClipData and the rest follow in order. A non-null pages list
        // needs at least one URI, since uris[0] is read.
        clipData = ClipData.newRawUri("pages", uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
      }
    }
    val request = shadowOf(activity).lastIntentSenderRequest
    answered = request
    // Goes through the context, so the module sees the same request code its launch used, with
    // null data when pages is null.
    context.onActivityResult(activity, request.requestCode, resultCode, data)
  }
}

/** What JavaScript gets from a promise. */
class JsPromise : Promise {
  @Volatile var settled = false
  var value: Any? = null
  var code: String? = null

  override fun resolve(value: Any?) { this.value = value; settled = true }

  /**
   * A rejection keeps its message in value, so tests read code for the reason.
   */
  override fun reject(code: String, message: String?, throwable: Throwable?) { this.code = code; value = message; settled = true }

  override fun toString() = if (code == null) "resolve($value)" else "reject($code, $value)"
}
