// Stand-in for React Native's bridge: the members that the modules call, and those with which the
// host (the start, a test) drives them: onHostResume, onActivityResult and javaScript.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import java.util.concurrent.CopyOnWriteArrayList

interface NativeModule {
  fun getName(): String
}

/**
 * The context is not kept, unlike React Native, where getReactApplicationContext returns it.
 */
abstract class ReactContextBaseJavaModule(reactContext: ReactApplicationContext) : NativeModule

@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

/** How JavaScript gets a module method's result. */
interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, throwable: Throwable? = null)
}

interface ActivityEventListener {
  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
}

open class BaseActivityEventListener : ActivityEventListener {
  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}
}

/** JavaScript's object, kept in a map that prints readably. */
class WritableMap : LinkedHashMap<String, Any?>() {
  fun putString(key: String, value: String?) { put(key, value) }

  fun putNull(key: String) { put(key, null) }

  fun putBoolean(key: String, value: Boolean) { put(key, value) }

  fun putInt(key: String, value: Int) { put(key, value) }
}

/** JavaScript's array, kept in a list that prints readably. */
class WritableArray : ArrayList<Any?>() {
  fun pushString(value: String?) { add(value) }
}

object Arguments {
  fun createMap() = WritableMap()

  fun createArray() = WritableArray()
}

open class ReactContext(base: Context) : ContextWrapper(base) {
  private var activity: Activity? = null
  private val activityEventListeners = CopyOnWriteArrayList<ActivityEventListener>()

  /** The JavaScript side that the host plays: every device event emitted reaches it. */
  @Volatile var javaScript: RCTDeviceEventEmitter? = null

  open val currentActivity: Activity?
    get() = activity

  fun onHostResume(activity: Activity?) { this.activity = activity }

  fun addActivityEventListener(listener: ActivityEventListener) { activityEventListeners.add(listener) }

  /** Hands an activity result to every listener, as React Native's activity forwards it. */
  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    activityEventListeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }
  }

  /**
   * Only casts the host's emitter to the asked interface, and throws while javaScript is null,
   * unlike React Native, which returns a proxy for any JavaScript module.
   */
  open fun <T> getJSModule(moduleInterface: Class<T>): T =
    moduleInterface.cast(checkNotNull(javaScript) { "JavaScript is not running" })
}

class ReactApplicationContext(context: Context) : ReactContext(context)
