/*
 * Registers the document scanner and camera control native modules together with the smart camera
 * view manager, so React Native can create all three for a React context.
 */
package uz.qalamx.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class QalamDocScannerPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(
            QalamDocScannerModule(reactContext),
            QalamCameraControlModule(reactContext),
        )

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        listOf(
            QalamSmartCameraViewManager(),
        )
}
