// Stand-in for React Native's device events: the JavaScript side that the host plays implements
// RCTDeviceEventEmitter and gets every event emitted to it (see ReactContext.javaScript).
package com.facebook.react.modules.core

object DeviceEventManagerModule {
  fun interface RCTDeviceEventEmitter {
    fun emit(eventName: String, data: Any?)
  }
}
