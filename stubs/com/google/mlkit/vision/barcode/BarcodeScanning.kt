// Stand-in for ML Kit's barcode scanning, whose decoder is an Android-only native library: it finds
// the QR codes in an image's luma with ZXing, on a thread of its own, and answers with a Task.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader
import java.io.Closeable
import java.util.concurrent.Executors

interface BarcodeScanner : Closeable {
  fun process(image: InputImage): Task<List<Barcode>>
}

class BarcodeScannerOptions private constructor() {
  class Builder {
    /**
     * Formats are ignored: only QR codes are found, whatever is asked.
     */
    fun setBarcodeFormats(format: Int, vararg moreFormats: Int) = this

    fun build() = BarcodeScannerOptions()
  }
}

object BarcodeScanning {
  fun getClient(options: BarcodeScannerOptions): BarcodeScanner = object : BarcodeScanner {
    private val worker = Executors.newSingleThreadExecutor()

    override fun process(image: InputImage): Task<List<Barcode>> = Tasks.call(worker) {
      // Rotation is ignored and the luma is decoded as stored, unlike ML Kit, which applies
      // rotationDegrees.
      val source = PlanarYUVLuminanceSource(image.luma, image.width, image.height, 0, 0, image.width, image.height, false)
      try {
        QRCodeMultiReader().decodeMultiple(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.TRY_HARDER to true))
          .map { Barcode(it.text) }
      } catch (_: ReaderException) {
        emptyList()
      }
    }

    override fun close() { worker.shutdown() }
  }
}
