/*
 * Exposes the native smart camera view to JavaScript as the QalamSmartCamera component. It passes
 * each boolean prop straight to the view and declares the direct events the component can receive.
 */
package uz.qalamx.app

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class QalamSmartCameraViewManager : SimpleViewManager<QalamSmartCameraView>() {
    override fun getName() = "QalamSmartCamera"

    override fun createViewInstance(reactContext: ThemedReactContext): QalamSmartCameraView =
        QalamSmartCameraView(reactContext)

    /**
     * These defaults apply when JavaScript omits or clears a prop: auto-capture on, torch off, not
     * paused.
     */
    @ReactProp(name = "autoCapture", defaultBoolean = true)
    fun setAutoCapture(view: QalamSmartCameraView, on: Boolean) {
        view.setAutoCapture(on)
    }

    @ReactProp(name = "torch", defaultBoolean = false)
    fun setTorch(view: QalamSmartCameraView, on: Boolean) {
        view.setTorch(on)
    }

    @ReactProp(name = "paused", defaultBoolean = false)
    fun setPaused(view: QalamSmartCameraView, paused: Boolean) {
        view.setPaused(paused)
    }

    /**
     * Each event name maps to a JS prop of the same name, so onScanState, onCaptured and
     * onScanError reach handlers with those names.
     */
    override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any>? =
        mutableMapOf(
            "onScanState" to mapOf("registrationName" to "onScanState"),
            "onCaptured" to mapOf("registrationName" to "onCaptured"),
            "onScanError" to mapOf("registrationName" to "onScanError")
        )
}
