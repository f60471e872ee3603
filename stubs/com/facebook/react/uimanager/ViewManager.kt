// Stand-in for React Native's view managers and the context that their views are made in.
package com.facebook.react.uimanager

import android.app.Activity
import android.content.Context
import android.view.View
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.annotations.ReactProp

abstract class ViewManager<T : View, C> {
  abstract fun getName(): String

  abstract fun createViewInstance(reactContext: ThemedReactContext): T

  open fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any>? = null

  /**
   * What React Native does with the props that JavaScript gives a view: each one named goes to its
   * @ReactProp setter, and a null one gives the setter its declared default.
   */
  fun updateProperties(view: T, props: Map<String, Any?>) {
    for (setter in javaClass.methods) {
      val prop = setter.getAnnotation(ReactProp::class.java) ?: continue
      // A null prop gets defaultBoolean whatever the setter's type, unlike React Native, which
      // uses the default that matches it.
      if (prop.name in props) setter.invoke(this, view, props[prop.name] ?: prop.defaultBoolean)
    }
  }
}

abstract class SimpleViewManager<T : View> : ViewManager<T, Any>()

/** A view's context: its base is the activity, while activity and JavaScript come from the app's context. */
class ThemedReactContext(val reactApplicationContext: ReactApplicationContext, base: Context) : ReactContext(base) {
  override val currentActivity: Activity?
    get() = reactApplicationContext.currentActivity

  override fun <T> getJSModule(moduleInterface: Class<T>): T = reactApplicationContext.getJSModule(moduleInterface)
}
