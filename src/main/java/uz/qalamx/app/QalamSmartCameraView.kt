/*
 * Shows a back-camera preview with a polygon overlay on top. Each analysis frame goes through
 * paper detection and, on every third frame, QR scanning. analyzeFrame smooths the detected quad
 * across frames and measures how long it stays still. When autoCapture is on and the hold lasts
 * HOLD_MS, it calls captureNowInternal. That takes a full-size photo, turns it upright, flattens
 * it with the quad held at the shutter and writes a JPEG to the cache. State, capture and error
 * results go to React Native as device events, always posted on the main thread; the camera is
 * bound on attach and unbound, with executors and scanner released, on detach.
 */
package uz.qalamx.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.LifecycleOwner
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Qalam Smart Camera — to‘liq maxsus native kamera komponenti.
 *
 * Nima qiladi:
 *  - varaqaning (to‘rtburchak) chekkalarini o‘zi topadi ([PaperDetector]);
 *  - uning ustida barqaror ko‘rinadigan yashil poligon chizadi;
 *  - QR kodni skanerlaydi ([BarcodeScanning]);
 *  - «aniq ushlangan» holatda rasmni o‘zi oladi va varaqani tekislaydi
 *    (perspektiv to‘g‘irlash, qiya tomonidan qaraganda ham to‘g‘ri to‘rtburchak);
 *  - holat, natija va xatolarni JSga hodisa sifatida yuboradi.
 */
class QalamSmartCameraView(context: Context) : FrameLayout(context) {

  // --- Komponent komponentlari ---
  private val previewView = PreviewView(context).apply {
    // COMPATIBLE mode draws the preview into an ordinary view, so the overlay added after it can
    // draw on top.
    implementationMode = PreviewView.ImplementationMode.COMPATIBLE
    // FILL_CENTER — markazidan qirqib, cho‘zilmasdan to‘liq ekranni egallaydi.
    scaleType = PreviewView.ScaleType.FILL_CENTER
    layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
  }

  private val overlayView = PolygonOverlayView(context).apply {
    layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
  }

  /**
   * Analysis and capture callbacks run off the main thread; every overlay update and JS event is
   * posted through this handler.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * A single thread per executor means frames are analysed one at a time and in order. Both
   * executors are replaced in onAttachedToWindow after a detach shut them down.
   */
  private var analysisExecutor = Executors.newSingleThreadExecutor()
  private var captureExecutor = Executors.newSingleThreadExecutor()

  /**
   * Only QR codes are requested. The client is rebuilt on reattach because onDetachedFromWindow
   * closes it.
   */
  private val barcodeOptions = BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build()
  private var barcodeScanner: BarcodeScanner = BarcodeScanning.getClient(barcodeOptions)

  // --- Kamera obyektlari ---
  private var cameraProvider: ProcessCameraProvider? = null
  /**
   * camera and imageCapture are set when startCamera binds and cleared in stopCamera;
   * captureNowInternal does nothing while imageCapture is null.
   */
  private var camera: Camera? = null
  private var imageCapture: ImageCapture? = null

  // --- Holat ---
  private var started = false
  /**
   * While true, analyzeFrame closes each frame without processing it.
   */
  private var paused = false
  /**
   * When false, stability is still tracked and reported, but analyzeFrame never triggers a
   * capture.
   */
  private var autoCapture = true
  private var torchEnabled = false
  /**
   * Guards against overlapping captures: claimed by compareAndSet in captureNowInternal, released
   * on every capture outcome, and frames are skipped while it is set.
   */
  private val capturing = AtomicBoolean(false)
  /**
   * True while an ML Kit scan is in flight, so at most one QR scan runs at a time.
   */
  private val qrBusy = AtomicBoolean(false)

  /** Bir varaqani bir necha marta olib yubormaslik uchun. */
  private val seenQrs = HashSet<String>()

  // --- Signal buferlari (kadrlar orasida barqarorlikni saqlash uchun) ---
  @Volatile private var smoothedQuad: PaperDetector.Quad? = null
  /**
   * Time of the last frame with a quad; the overlay is cleared only when this is more than
   * REARM_ABSENT_MS old.
   */
  private var lastQuadAt = 0L
  /**
   * Start of the current still period, 0 meaning not holding; stablePct is the elapsed share of
   * HOLD_MS.
   */
  private var stableSince = 0L
  /**
   * Holding and auto capture are blocked until this time, which each capture sets 1800 ms ahead.
   */
  private var cooldownUntil = 0L
  /**
   * Throttles state events: at most one per 120 ms while a sheet is seen, and one per 180 ms while
   * none is.
   */
  private var lastEmittedAt = 0L
  /**
   * Written from the ML Kit callback and read elsewhere, hence volatile. A value counts as current
   * for 1300 ms in analysis and 1800 ms at capture.
   */
  @Volatile private var lastQr: String? = null
  @Volatile private var lastQrAt = 0L

  private var frameIndex = 0

  /** Oxirgi surat olingan paytdagi varaqa to‘rtburchagi. */
  @Volatile private var lastCapturedQuad: PaperDetector.Quad? = null
  /**
   * Set by each capture. It blocks holding until a new QR appears, the sheet moves away, or no
   * sheet is seen for REARM_ABSENT_MS.
   */
  @Volatile private var waitingForNextSheet = false
  private var lastCapturedAt = 0L
  /**
   * Start of the current run of frames without a quad, 0 while a quad is present.
   */
  private var missingSince = 0L

  companion object {
    /**
     * After 650 ms of uninterrupted holding, stablePct reaches 100 and auto capture fires.
     */
    private const val HOLD_MS = 650L
    private const val REARM_ABSENT_MS = 450L
    /**
     * Weak, so it does not keep a detached view alive. It is cleared on detach only if it still
     * points at that view.
     */
    @Volatile
    var activeInstance: WeakReference<QalamSmartCameraView>? = null
  }

  init {
    setBackgroundColor(Color.parseColor("#0b1220"))
    addView(previewView)
    // Added after previewView, so the polygon is drawn over the camera image.
    addView(overlayView)
  }

  // -------------------- Har kadrni tahlil qilish --------------------

  @ExperimentalGetImage
  private fun analyzeFrame(imageProxy: ImageProxy) {
    // Every path closes imageProxy: here, after the QR scan completes, or in the catch. CameraX
    // sends no new frame to the analyzer until the current one is closed.
    try {
      if (paused || capturing.get()) {
        imageProxy.close()
        return
      }
      val now = System.currentTimeMillis()
      // Normalizes rotation into 0..359, so -90 becomes 270.
      val rotation = ((imageProxy.imageInfo.rotationDegrees % 360) + 360) % 360

      // Aylantirishni hisobga olgan holda kadrning ko‘rinadigan eni/bo‘yi nisbati
      val visualW = if (rotation == 90 || rotation == 270) imageProxy.height else imageProxy.width
      // At 90 or 270 degrees the frame is shown sideways, so width and height swap. For example,
      // 1280x720 at 90 gives an upright aspect of 720/1280 = 0.5625.
      val visualH = if (rotation == 90 || rotation == 270) imageProxy.width else imageProxy.height
      if (visualW > 0 && visualH > 0) {
        lastUprightAspect = visualW.toFloat() / visualH.toFloat()
      }

      // Varaqa to'rtburchagini topish
      var quad = PaperDetector.detectFromImageProxy(imageProxy)

      // QR — har 3-kadrda, oldingi skan tugagan bo'lsa.
      frameIndex++
      val mediaImage = imageProxy.image
      // The scan reads the media image asynchronously, so in that case the proxy stays open until
      // the complete listener closes it. Otherwise the proxy is closed at once; detection has
      // already finished with it.
      if (frameIndex % 3 == 0 && mediaImage != null && qrBusy.compareAndSet(false, true)) {
        val input = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
        barcodeScanner.process(input)
          .addOnSuccessListener { codes ->
            val v = codes.firstOrNull()?.rawValue?.trim()
            // Only the first non-blank code is kept. An empty result leaves the previous lastQr,
            // which then ages out by time.
            if (!v.isNullOrEmpty()) { lastQr = v; lastQrAt = System.currentTimeMillis() }
          }
          .addOnCompleteListener { qrBusy.set(false); imageProxy.close() }
      } else {
        imageProxy.close()
      }

      // QR shu kadrda qayta o'qilmasa ham, yaqinda o'qilgan natija ishlatiladi.
      val qrValue = lastQr?.takeIf { now - lastQrAt < 1300L }
      val qrDuplicate = qrValue != null && synchronized(seenQrs) { seenQrs.contains(qrValue) }

      if (quad != null) {
        lastQuadAt = now
        // Seeing a quad ends any absence period, so the re-arm timer in the else branch starts
        // fresh next time.
        missingSince = 0L

        // Yumshoq silliqlash (jitter kamayishi uchun)
        val sm = smoothedQuad
        // drift is the mean corner movement from the previous smoothed quad to the raw detection.
        // Set to 1 with no previous quad, it forces the snap branch and fails the hold check.
        val drift = if (sm == null) 1f else avgDrift(sm, quad)
        // Above 0.14, the overlay jumps straight to the new detection instead of easing across.
        if (sm == null || drift > 0.14f) {
          // Birinchi aniqlanish YOKI katta sakrash — yangi pozitsiyaga darhol
          smoothedQuad = quad
        } else {
          // Moves 35% toward the new detection; for example, a corner at x 0.50 read at 0.60
          // becomes 0.535. From here on, tilt, overlay and re-arm use the smoothed quad.
          smoothedQuad = lerpQuad(sm, quad, 0.35f)
          quad = smoothedQuad!!
        }

        // Keyingi varaq mantig'i
        if (waitingForNextSheet) {
          val hasNewBarcode = qrValue != null && !qrDuplicate
          // The move check counts only from 1600 ms after the capture, and needs more than 0.18 of
          // average corner movement from the captured quad.
          val movedAway = lastCapturedQuad?.let { last ->
            now - lastCapturedAt >= 1600L && avgDrift(last, quad) > 0.18f
          } ?: false
          // Either condition re-arms, and the hold restarts from zero.
          if (hasNewBarcode || movedAway) {
            waitingForNextSheet = false
            lastCapturedQuad = null
            stableSince = 0L
          }
        }

        val tilt = PaperDetector.tiltAngleDeg(quad)
        // Qiyshiq varaqa ham ushlab qolinadi
        val canHold = drift < 0.018f && !qrDuplicate && !waitingForNextSheet && now >= cooldownUntil
        val stablePct: Int
        if (canHold) {
          if (stableSince == 0L) stableSince = now
          // For example, 325 ms into the hold gives 325/650 = 50%; the result is clamped to
          // 0..100.
          stablePct = (((now - stableSince).toFloat() / HOLD_MS.toFloat()) * 100f).roundToInt().coerceIn(0, 100)
        } else {
          stableSince = 0L
          stablePct = 0
        }

        // The first matching case wins, so a duplicate QR overrides every other hint.
        val hint = when {
          qrDuplicate -> "Bu varaqa allaqachon olingan!"
          waitingForNextSheet -> "Olindi ✓ · Keyingi varaqani qo'ying"
          stablePct >= 18 && autoCapture -> "Barqaror · olinmoqda…"
          abs(tilt) > 12f -> "Varaqa topildi · avtomatik tekislanadi"
          else -> "Varaqa topildi · qimirlatmang"
        }
        // The codes match PolygonOverlayView.onDraw: 2 for a duplicate, 3 for waiting, 1 for a
        // steady or near-straight sheet (tilt within 15 degrees), and 0 otherwise.
        val colorState = when {
          qrDuplicate -> 2
          waitingForNextSheet -> 3
          stablePct >= 15 || abs(tilt) <= 15f -> 1
          else -> 0
        }

        // Aspekt har kadrda o'lchanadi; quad shu aspekt bo'yicha preview koordinatalariga o'tkaziladi.
        val finalQuad = mapQuadToView(quad, lastUprightAspect)
        // The overlay must be updated on the main thread, while this code runs on the analysis
        // executor. A frame still in analysis when the view is paused must not bring the polygon back.
        mainHandler.post { if (!paused) overlayView.updateQuad(finalQuad, colorState, true) }

        if (now - lastEmittedAt >= 120) {
          lastEmittedAt = now
          emitState(true, stablePct, hint, qrValue, qrDuplicate, waitingForNextSheet, tilt.roundToInt())
        }

        // Capturing makes the following frames skip analysis until the photo is processed.
        // stableSince is cleared so the next hold starts from zero.
        if (autoCapture && canHold && stablePct >= 100 && now >= cooldownUntil) {
          stableSince = 0L
          captureNowInternal()
          return
        }
      } else {
        if (missingSince == 0L) missingSince = now
        // Losing the sheet for REARM_ABSENT_MS also re-arms, so swapping sheets works even without
        // a QR.
        if (waitingForNextSheet && now - missingSince >= REARM_ABSENT_MS) {
          waitingForNextSheet = false
          lastCapturedQuad = null
        }
        // The overlay and smoothing are cleared only after REARM_ABSENT_MS without a quad, so short
        // detection dropouts don't make the polygon flicker.
        if (now - lastQuadAt > REARM_ABSENT_MS) {
          // Dropping the smoothed quad makes the next detection snap rather than blend from a
          // stale position.
          smoothedQuad = null
          stableSince = 0L
          mainHandler.post { overlayView.updateQuad(null, 0, false) }
          if (now - lastEmittedAt >= 180) {
            lastEmittedAt = now
            val hint = when {
              qrDuplicate -> "Bu varaqa allaqachon olingan!"
              waitingForNextSheet -> "Keyingi varaqani qo'ying…"
              else -> "Varaqani kameraga olib boring"
            }
            emitState(false, 0, hint, qrValue, qrDuplicate, waitingForNextSheet, 0)
          }
        }
      }
    } catch (_: Exception) {
      // Any exception drops the frame; closing the proxy keeps frames coming.
      try { imageProxy.close() } catch (_: Exception) {}
    }
  }

  /**
   * Blends each corner independently by t, which relies on corner i being the same corner in both
   * quads.
   */
  private fun lerpQuad(a: PaperDetector.Quad, b: PaperDetector.Quad, t: Float): PaperDetector.Quad {
    val pts = Array(4) { i ->
      PointF(
        a.pts[i].x + (b.pts[i].x - a.pts[i].x) * t,
        a.pts[i].y + (b.pts[i].y - a.pts[i].y) * t
      )
    }
    return PaperDetector.Quad(pts)
  }

  /**
   * Kadr normallaridan olingan quad'ni preview koordinatalariga (x,y) o'tkazadi.
   * Preview "aspect fill" usulida sig'adi — kengroq o'lchovga ko'ra
   * proporsiyasini buzmasdan kesib chiqaradi.
   */
  private fun mapQuadToView(quad: PaperDetector.Quad, imgAspect: Float): Array<PointF> {
    // Clamped to 1 so a view with no size yet does not produce a non-finite aspect ratio.
    val vw = width.toFloat().coerceAtLeast(1f)
    val vh = height.toFloat().coerceAtLeast(1f)

    // FILL (aspect-fill / FILL_CENTER): katta o'lchovga ko'ra shaklini buzmasdan sig'dirish
    val sw: Float
    val sh: Float
    val ox: Float
    val oy: Float
    // If the frame is wider than the view, the height is filled and the sides are cropped equally.
    // For example, a 1080x1920 view with a 0.75 frame gives sh 1920, sw 1440 and ox -180, so x 0.5
    // lands at 540.
    if (imgAspect > vw / vh) {
      sh = vh
      sw = sh * imgAspect
      oy = 0f
      ox = (vw - sw) * 0.5f
    } else {
      // Otherwise the width is filled and the top and bottom are cropped equally, leaving oy zero
      // or negative.
      sw = vw
      sh = sw / imgAspect
      ox = 0f
      oy = (vh - sh) * 0.5f
    }
    return Array(4) { i ->
      PointF(quad.pts[i].x * sw + ox, quad.pts[i].y * sh + oy)
    }
  }

  /** Oxirgi kadr aylantirib ko'rsatilgandagi eni/bo'yi nisbati. */
  @Volatile
  private var lastUprightAspect: Float = 0.75f

  /**
   * Mean Euclidean corner distance in the quad's own units, which is the scale of the 0.018, 0.14
   * and 0.18 thresholds.
   */
  private fun avgDrift(a: PaperDetector.Quad, b: PaperDetector.Quad): Float {
    var d = 0f
    for (i in 0 until 4) {
      val dx = b.pts[i].x - a.pts[i].x
      val dy = b.pts[i].y - a.pts[i].y
      d += hypot(dx.toDouble(), dy.toDouble()).toFloat()
    }
    return d / 4f
  }

  // -------------------- Rasmni olish (to‘liq sifatli suratdan tekislash) --------------------

  fun captureNowInternal() {
    // Returns quietly before binding or while a capture runs; compareAndSet lets only one caller
    // through.
    val ic = imageCapture ?: return
    if (!capturing.compareAndSet(false, true)) return

    val now = System.currentTimeMillis()
    // Snapshot taken at the shutter. Later frames may change smoothedQuad, but the flattening uses
    // this one.
    val quadAtShot = smoothedQuad
    val freshQr = lastQr?.takeIf { now - lastQrAt < 1800L }
    // The QR is marked as seen when capture starts, so following frames report it as a duplicate.
    // A failed capture unmarks it again if this capture marked it.
    val markedQr = freshQr?.takeIf { synchronized(seenQrs) { seenQrs.add(it) } }
    // Set before the photo is taken, so analysis treats this sheet as taken right away. Holding
    // stays blocked for 1800 ms.
    waitingForNextSheet = true
    lastCapturedQuad = quadAtShot
    lastCapturedAt = now
    cooldownUntil = now + 1800L
    stableSince = 0L

    // The timestamped name keeps each raw shot in its own cache file.
    val rawFile = File(context.cacheDir, "qalam-raw-${System.currentTimeMillis()}.jpg")
    val outputOptions = ImageCapture.OutputFileOptions.Builder(rawFile).build()

    // The callbacks run on captureExecutor, not the main thread.
    ic.takePicture(outputOptions, captureExecutor, object : ImageCapture.OnImageSavedCallback {
      // Only the QR marking is undone; waitingForNextSheet and the cooldown stay set.
      override fun onError(exception: ImageCaptureException) {
        rawFile.delete()
        markedQr?.let { removeSeenQr(it) }
        capturing.set(false)
        emitError(exception.message ?: "Suratga olishda xato")
      }

      override fun onImageSaved(output: ImageCapture.OutputFileResults) {
        try {
          // The raw file is deleted right after decoding, whether or not decoding worked.
          val raw = decodeUprightBitmap(rawFile)
          rawFile.delete()
          if (raw == null) {
            markedQr?.let { removeSeenQr(it) }
            emitError("Rasm o'qilmadi")
            return
          }
          // Quad bo'lsa — varaqa to'liq rasmdan tekislab kesiladi; bo'lmasa — faqat kichraytiriladi.
          // deskewed bayrog'i bu ikki yo'lni farqlaydi va JSga yuboriladi.
          val deskewed = quadAtShot != null
          // Each helper may return its input. raw is recycled only when a new bitmap was made, so
          // result is not recycled before it is compressed.
          val result = if (quadAtShot != null) {
            val warped = PaperDetector.warpSheet(raw, quadAtShot, 1950)
            if (warped !== raw) raw.recycle()
            warped
          } else {
            val downscaled = downscaleIfNeeded(raw, 1950)
            if (downscaled !== raw) raw.recycle()
            downscaled
          }
          val outFile = File(context.cacheDir, "qalam-sheet-${System.currentTimeMillis()}.jpg")
          // The JPEG is written at quality 88 and is left in the cache for the JS side to use.
          FileOutputStream(outFile).use { fos ->
            result.compress(Bitmap.CompressFormat.JPEG, 88, fos)
          }
          // The size is read before recycle, which frees the pixels.
          val w = result.width
          val h = result.height
          result.recycle()
          val uri = Uri.fromFile(outFile).toString()
          emitCaptured(uri, freshQr, deskewed, w, h)
        } catch (e: Exception) {
          markedQr?.let { removeSeenQr(it) }
          emitError(e.message ?: "Rasmni tekislashda xato")
        } finally {
          // Releases capturing on every outcome, including the early return for an unreadable
          // file.
          capturing.set(false)
        }
      }
    })
  }

  /**
   * Rotates by the EXIF orientation so the bitmap is upright. Missing or unreadable EXIF counts as
   * normal, and mirrored values fall into else and are left as is.
   */
  private fun decodeUprightBitmap(file: File): Bitmap? {
    val bmp = BitmapFactory.decodeFile(file.absolutePath) ?: return null
    val exif = try { ExifInterface(file.absolutePath) } catch (_: Exception) { null }
    val orientation = exif?.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
      ?: ExifInterface.ORIENTATION_NORMAL
    val degrees = when (orientation) {
      ExifInterface.ORIENTATION_ROTATE_90 -> 90f
      ExifInterface.ORIENTATION_ROTATE_180 -> 180f
      ExifInterface.ORIENTATION_ROTATE_270 -> 270f
      else -> 0f
    }
    if (degrees == 0f) return bmp
    val m = Matrix().apply { postRotate(degrees) }
    val rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
    // createBitmap can return the same instance, so the source is recycled only when a new one was
    // made.
    if (rotated !== bmp) bmp.recycle()
    return rotated
  }

  /**
   * For example, 4000x3000 with maxSide 1950 gives ratio 0.4875 and 1950x1463; smaller images are
   * returned unchanged.
   */
  private fun downscaleIfNeeded(bmp: Bitmap, maxSide: Int): Bitmap {
    val longest = max(bmp.width, bmp.height)
    if (longest <= maxSide) return bmp
    val ratio = maxSide.toFloat() / longest.toFloat()
    val w = (bmp.width * ratio).roundToInt()
    val h = (bmp.height * ratio).roundToInt()
    return Bitmap.createScaledBitmap(bmp, w, h, true)
  }

  // -------------------- Hodisalarni JSga yuborish --------------------

  private fun emitCaptured(uri: String, qr: String?, deskewed: Boolean, w: Int, h: Int) {
    // Does nothing when the context is not a ReactContext. The payload is built on the calling
    // thread, emitted on the main thread, and emit failures are dropped.
    val reactContext = context as? ReactContext ?: return
    val payload = Arguments.createMap().apply {
      putString("uri", uri)
      // qr is sent as an explicit null, so the key is always present.
      if (qr != null) putString("qr", qr) else putNull("qr")
      putBoolean("deskewed", deskewed)
      putInt("width", w)
      putInt("height", h)
    }
    mainHandler.post {
      try {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          .emit("QalamSmartCamera:captured", payload)
      } catch (_: Exception) {}
    }
  }

  /** Xato xabarini JSga yuboradi. */
  private fun emitError(message: String) {
    val reactContext = context as? ReactContext ?: return
    val payload = Arguments.createMap().apply { putString("message", message) }
    mainHandler.post {
      try {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          .emit("QalamSmartCamera:error", payload)
      } catch (_: Exception) {}
    }
  }

  /**
   * Same delivery path as emitCaptured. The event carries detection, hold progress, hint, QR
   * status and rounded tilt.
   */
  private fun emitState(detected: Boolean, stablePct: Int, hint: String, qr: String?, duplicate: Boolean, waitingNext: Boolean, angleDeg: Int) {
    val reactContext = context as? ReactContext ?: return
    val payload = Arguments.createMap().apply {
      putBoolean("detected", detected)
      putInt("stablePct", stablePct)
      putString("hint", hint)
      if (qr != null) putString("qr", qr) else putNull("qr")
      putBoolean("duplicate", duplicate)
      putBoolean("waitingNext", waitingNext)
      putInt("angleDeg", angleDeg)
    }
    mainHandler.post {
      try {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          .emit("QalamSmartCamera:state", payload)
      } catch (_: Exception) {}
    }
  }

  // -------------------- Kamerani boshqarish --------------------

  private fun startCamera() {
    // started is set before the asynchronous bind and reset if binding throws, so a later attach
    // can retry.
    if (started) return
    val reactContext = context as? ReactContext
    // The current activity is preferred as lifecycle owner. Without one, nothing starts and
    // started stays false.
    val lifecycleOwner = (reactContext?.currentActivity as? LifecycleOwner) ?: (context as? LifecycleOwner) ?: return
    started = true

    val providerFuture = ProcessCameraProvider.getInstance(context)
    // The listener runs on the main executor, where binding takes place.
    providerFuture.addListener({
      try {
        val provider = providerFuture.get()
        cameraProvider = provider

        // Preview, surat va tahlil — hammasi eng yuqori mavjud o'lchamni so'raydi.
        val resSel = ResolutionSelector.Builder()
          .setResolutionStrategy(ResolutionStrategy.HIGHEST_AVAILABLE_STRATEGY)
          .build()

        val preview = Preview.Builder().setResolutionSelector(resSel).build()
        preview.setSurfaceProvider(previewView.surfaceProvider)

        val capture = ImageCapture.Builder()
          .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
          .setResolutionSelector(resSel)
          .build()
        imageCapture = capture

        val analysis = ImageAnalysis.Builder()
          .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
          .setResolutionSelector(resSel)
          .build()
        // With KEEP_ONLY_LATEST, frames that arrive while one is analysed are dropped, not queued.
        analysis.setAnalyzer(analysisExecutor) { proxy -> analyzeFrame(proxy) }

        // Clears earlier bindings on the process-wide provider, so preview, capture and analysis
        // are bound together.
        provider.unbindAll()
        camera = provider.bindToLifecycle(
          lifecycleOwner,
          CameraSelector.DEFAULT_BACK_CAMERA,
          preview,
          capture,
          analysis
        )
        // Applies a torch setting that was made before a camera existed.
        camera?.cameraControl?.enableTorch(torchEnabled)
      } catch (e: Exception) {
        started = false
        emitError(e.message ?: "Kamera ishga tushmadi")
      }
    }, ContextCompat.getMainExecutor(context))
  }

  private fun stopCamera() {
    started = false
    // Unbinding stops the preview and analysis; a failure here is ignored so the fields below are
    // still cleared.
    try { cameraProvider?.unbindAll() } catch (_: Exception) {}
    camera = null
    imageCapture = null
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    activeInstance = WeakReference(this)
    // A view attached again after a detach (navigation, re-parenting) needs what the detach released.
    if (analysisExecutor.isShutdown) {
      analysisExecutor = Executors.newSingleThreadExecutor()
      captureExecutor = Executors.newSingleThreadExecutor()
      barcodeScanner = BarcodeScanning.getClient(barcodeOptions)
    }
    startCamera()
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    // A newer instance that has already attached is left registered.
    if (activeInstance?.get() === this) activeInstance = null
    stopCamera()
    // The camera is unbound before the scanner and executors are closed.
    barcodeScanner.close()
    analysisExecutor.shutdown()
    captureExecutor.shutdown()
  }

  /**
   * Berilgan QR ni «allaqachon olingan» ro'yxatidan o'chiradi —
   * shu varaqani keyinroq qayta olish mumkin bo'ladi.
   */
  fun removeSeenQr(qr: String) {
    // Lets the sheet with this QR be captured again.
    synchronized(seenQrs) { seenQrs.remove(qr) }
  }

  /**
   * Har requestLayout'dan keyin view joriy o'lchamlarda aniq qayta o'lchanadi
   * va joylashtiriladi.
   */
  override fun requestLayout() {
    // Measures and lays out again at the current bounds on the next main-loop turn. This way the
    // children get sized even if no parent layout pass follows.
    super.requestLayout()
    post {
      val widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
      val heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
      measure(widthSpec, heightSpec)
      layout(left, top, right, bottom)
    }
  }

  /** Eslab qolingan barcha QR larni tozalaydi. */
  fun resetSeenQrs() { synchronized(seenQrs) { seenQrs.clear() } }

  /**
   * Turning it off drops any hold in progress. Turning it on clears the wait for the next sheet,
   * though the cooldown still applies.
   */
  fun setAutoCapture(on: Boolean) { autoCapture = on; if (!on) stableSince = 0L else { waitingForNextSheet = false; lastCapturedQuad = null } }

  /**
   * Pausing clears the hold and hides the polygon at once, and queued overlay posts check paused
   * first. The polygon returns only with a new detection.
   */
  fun setPaused(p: Boolean) { paused = p; if (p) { stableSince = 0L; overlayView.updateQuad(null, 0, false) } }

  /**
   * The value is kept so startCamera can apply it after binding; with no camera yet, only the flag
   * changes.
   */
  fun setTorch(on: Boolean) { torchEnabled = on; camera?.cameraControl?.enableTorch(on) }

  // ============================================================
  //  Varaqa poligonini chizadigan ustki qatlam
  // ============================================================
  private class PolygonOverlayView(context: Context) : View(context) {
    /**
     * Paints are created once and recolored in each onDraw rather than allocated per frame.
     */
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      style = Paint.Style.STROKE
      strokeWidth = 7f
      strokeJoin = Paint.Join.ROUND
      strokeCap = Paint.Cap.ROUND
    }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val dotFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val dotStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      style = Paint.Style.STROKE
      strokeWidth = 4f
      color = Color.parseColor("#17254a")
    }
    private val path = Path()
    /**
     * Corner points in view pixels; null or a hidden state draws nothing.
     */
    private var pts: Array<PointF>? = null
    private var colorState = 1
    private var visibleQuad = false

    /** newPts: Ekran koordinatalari (pikselda). Null bo‘lsa ko‘rinmaydi. */
    fun updateQuad(newPts: Array<PointF>?, state: Int, show: Boolean) {
      // invalidate only schedules a redraw, which then reads these three fields.
      pts = newPts
      colorState = state
      visibleQuad = show
      invalidate()
    }

    override fun onDraw(canvas: Canvas) {
      super.onDraw(canvas)
      val p = pts ?: return
      // Nothing is drawn unless the quad is visible and has exactly four points.
      if (!visibleQuad || p.size != 4) return
      // States 2, 3 and 0 have their own colors; 1 and any other value get the default.
      val color = when (colorState) {
        2 -> Color.parseColor("#f87171")
        3 -> Color.parseColor("#38bdf8")
        0 -> Color.parseColor("#fbbf24")
        else -> Color.parseColor("#c9e94b")
      }
      strokePaint.color = color
      // The fill reuses the outline color with alpha 26 while waiting and 42 otherwise, out of
      // 255.
      fillPaint.color = Color.argb(
        if (colorState == 3) 26 else 42,
        Color.red(color), Color.green(color), Color.blue(color)
      )
      dotFill.color = color

      // The path is reused. Its edges follow the corner order, so that order decides the drawn
      // shape.
      path.reset()
      path.moveTo(p[0].x, p[0].y)
      path.lineTo(p[1].x, p[1].y)
      path.lineTo(p[2].x, p[2].y)
      path.lineTo(p[3].x, p[3].y)
      path.close()
      canvas.drawPath(path, fillPaint)
      canvas.drawPath(path, strokePaint)

      // Each corner gets a filled dot with an outline drawn over it.
      for (pt in p) {
        val radius = 13f
        canvas.drawCircle(pt.x, pt.y, radius, dotFill)
        canvas.drawCircle(pt.x, pt.y, radius, dotStroke)
      }
    }
  }
}
