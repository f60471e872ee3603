// Stand-in for ML Kit's InputImage (com.google.mlkit:barcode-scanning runs only on Android devices):
// keeps the luma of a camera image.
package com.google.mlkit.vision.common

import android.media.Image

class InputImage private constructor(val luma: ByteArray, val width: Int, val height: Int, val rotationDegrees: Int) {
  companion object {
    /** Copies plane 0 of [image] row by row, whatever its strides. */
    fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
      // Keeps only plane 0, unlike ML Kit, which keeps the whole image.
      val plane = image.planes[0]
      val buffer = plane.buffer
      val luma = ByteArray(image.width * image.height)
      for (y in 0 until image.height) {
        for (x in 0 until image.width) luma[y * image.width + x] = buffer.get(y * plane.rowStride + x * plane.pixelStride)
      }
      return InputImage(luma, image.width, image.height, rotationDegrees)
    }
  }
}
