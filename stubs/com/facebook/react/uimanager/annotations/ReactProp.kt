// Stand-in for React Native's @ReactProp: marks a view manager's setter for the JavaScript prop `name`.
package com.facebook.react.uimanager.annotations

/**
 * Only defaultBoolean exists here, unlike React Native's defaultInt and others.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactProp(val name: String, val defaultBoolean: Boolean = false)
