/*
 * Forwards JavaScript calls to whichever camera view is currently registered as active, looking it
 * up on every call; with no active view, captureNow rejects while the QR methods silently return.
 */
package uz.qalamx.app

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/** JS tomonidan faol kamera ko'rinishini boshqarish uchun. */
class QalamCameraControlModule(reactCtx: ReactApplicationContext) : ReactContextBaseJavaModule(reactCtx) {
    override fun getName() = "QalamCameraControl"

    @ReactMethod
    fun captureNow(promise: Promise) {
        // The promise resolves true right after captureNowInternal returns, so it reports only
        // that an active view was found.
        val view = QalamSmartCameraView.activeInstance?.get()
        if (view == null) {
            promise.reject("NO_CAMERA", "Kamera faol emas")
            return
        }
        view.captureNowInternal()
        promise.resolve(true)
    }

    @ReactMethod
    fun removeSeenQr(qr: String) {
        val view = QalamSmartCameraView.activeInstance?.get() ?: return
        view.removeSeenQr(qr)
    }

    @ReactMethod
    fun resetSeenQrs() {
        val view = QalamSmartCameraView.activeInstance?.get() ?: return
        view.resetSeenQrs()
    }
}
