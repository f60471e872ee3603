/*
 * Launches the ML Kit document scanner from the current activity and hands the scanned pages back
 * to JavaScript as file URIs in the app cache. scanPages stores the caller's promise in
 * pendingPromise, which permits one scan at a time. The activity listener, registered at
 * construction, picks up the result by request code, clears that field, copies each page into the
 * cache and settles the promise. A user cancel resolves an empty array rather than rejecting.
 */
package uz.qalamx.app

import android.app.Activity
import android.content.Intent
import android.net.Uri

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult

import java.io.File
import java.io.FileOutputStream

/**
 * Google ML Kit hujjat skanerini ochadi. Natija — ichki keshga ko'chirilgan
 * JPEG sahifalarning `file://` manzillari ro'yxati.
 */
class QalamDocScannerModule(private val reactCtx: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactCtx) {

    override fun getName() = "QalamDocScanner"

    /**
     * Non-null only while a scan is in flight; the result handler and both launch failure paths
     * reset it to null, otherwise later calls would be refused as BUSY.
     */
    private var pendingPromise: Promise? = null

    private val activityListener: ActivityEventListener = object : BaseActivityEventListener() {
        override fun onActivityResult(
            activity: Activity,
            requestCode: Int,
            resultCode: Int,
            data: Intent?,
        ) {
            if (requestCode != REQ_DOC_SCAN) return
            // A result arriving when no scan is pending is ignored. Clearing the field before
            // settling means each promise is settled at most once.
            val promise = pendingPromise ?: return
            pendingPromise = null
            if (resultCode == Activity.RESULT_CANCELED) {
                promise.resolve(Arguments.createArray())
                return
            }
            if (resultCode != Activity.RESULT_OK || data == null) {
                promise.reject("SCAN_FAILED", "Skanerlash yakunlanmadi")
                return
            }
            try {
                val result = GmsDocumentScanningResult.fromActivityResultIntent(data)
                val pages = result?.pages.orEmpty()
                val arr = Arguments.createArray()
                // One timestamp shared by the whole batch plus the page index gives distinct
                // names, e.g. three pages become mlkit-scan-<ts>-0.jpg through
                // mlkit-scan-<ts>-2.jpg.
                val ts = System.currentTimeMillis()
                pages.forEachIndexed { idx, page ->
                    val copied = copyToCache(page.imageUri, "mlkit-scan-$ts-$idx.jpg")
                    arr.pushString(copied)
                }
                promise.resolve(arr)
            } catch (e: Exception) {
                promise.reject("SCAN_PARSE_ERR", e.message ?: "Natijani o'qib bo'lmadi", e)
            }
        }
    }

    init {
        reactCtx.addActivityEventListener(activityListener)
    }

    /** ML Kit manzili (ko'pincha content://) ni to'liq o'qib, ichki kesh faylga yozadi. */
    private fun copyToCache(src: Uri, filename: String): String {
        // An existing cache file with the same name is overwritten.
        val dst = File(reactCtx.cacheDir, filename)
        // A null stream makes checkNotNull throw, and the caller's catch reports it as
        // SCAN_PARSE_ERR.
        reactCtx.contentResolver.openInputStream(src).use { input ->
            checkNotNull(input) { "Skan rasm oqimi ochilmadi" }
            FileOutputStream(dst).use { out -> input.copyTo(out) }
        }
        return Uri.fromFile(dst).toString()
    }

    @ReactMethod
    fun scanPages(pageLimit: Int, allowGallery: Boolean, promise: Promise) {
        val activity = reactCtx.currentActivity
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "Faol oyna topilmadi")
            return
        }
        if (pendingPromise != null) {
            promise.reject("BUSY", "Skaner allaqachon ochiq")
            return
        }
        // Out-of-range limits are clamped, e.g. 0 becomes 1 and 80 becomes 50.
        val limit = pageLimit.coerceIn(1, 50)
        val options = GmsDocumentScannerOptions.Builder()
            .setGalleryImportAllowed(allowGallery)
            .setPageLimit(limit)
            // JPEG sahifa rasmlari.
            .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG)
            .setScannerMode(3)
            .build()

        // Set before the asynchronous launch so that a second call made meanwhile is rejected as
        // BUSY.
        pendingPromise = promise
        val scanner = GmsDocumentScanning.getClient(options)
        scanner.getStartScanIntent(activity)
            .addOnSuccessListener { intentSender ->
                try {
                    activity.startIntentSenderForResult(
                        intentSender, REQ_DOC_SCAN, null, 0, 0, 0,
                    )
                } catch (e: Exception) {
                    pendingPromise = null
                    promise.reject("LAUNCH_ERR", e.message ?: "Skaner ochilmadi", e)
                }
            }
            .addOnFailureListener { e ->
                pendingPromise = null
                promise.reject(
                    "MLKIT_UNAVAILABLE",
                    e.message ?: "Aqlli hujjat skaneri ushbu qurilmada mavjud emas",
                    e,
                )
            }
    }

    companion object {
        /**
         * Request code used both to launch the scanner and to recognise its result in the
         * listener.
         */
        private const val REQ_DOC_SCAN = 47291
    }
}
