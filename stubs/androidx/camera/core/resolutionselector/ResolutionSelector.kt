// Stand-in for CameraX's resolution selection: the camera stand-in always gives its scene's size.
package androidx.camera.core.resolutionselector

class ResolutionSelector private constructor() {
  class Builder {
    /**
     * The strategy is ignored, unlike CameraX, which applies it.
     */
    fun setResolutionStrategy(strategy: ResolutionStrategy) = this

    fun build() = ResolutionSelector()
  }
}

class ResolutionStrategy private constructor() {
  companion object {
    @JvmField val HIGHEST_AVAILABLE_STRATEGY = ResolutionStrategy()
  }
}
