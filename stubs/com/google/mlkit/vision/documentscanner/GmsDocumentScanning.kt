// Stand-in for ML Kit's document scanner (com.google.android.gms:play-services-mlkit-document-scanner,
// not served). Its own screen is not here: the launch intent (ACTION_SCAN) carries the options as
// extras, and whoever answers it as the scanner's screen (the start, a test) returns the pages'
// URIs as the result's ClipData. Where no activity answers ACTION_SCAN, the scanner is unavailable.
package com.google.mlkit.vision.documentscanner

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import android.os.Bundle
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GmsDocumentScannerOptions private constructor(internal val extras: Bundle) {
  class Builder {
    private val extras = Bundle()

    fun setGalleryImportAllowed(allowed: Boolean) = apply { extras.putBoolean(EXTRA_GALLERY_IMPORT, allowed) }

    fun setPageLimit(pageLimit: Int) = apply { extras.putInt(EXTRA_PAGE_LIMIT, pageLimit) }

    fun setResultFormats(format: Int, vararg moreFormats: Int) =
      apply { extras.putIntArray(EXTRA_RESULT_FORMATS, intArrayOf(format, *moreFormats)) }

    fun setScannerMode(mode: Int) = apply { extras.putInt(EXTRA_SCANNER_MODE, mode) }

    fun build() = GmsDocumentScannerOptions(Bundle(extras))
  }

  companion object {
    const val RESULT_FORMAT_JPEG = 101
    const val ACTION_SCAN = "com.google.mlkit.vision.documentscanner.SCAN"
    const val EXTRA_PAGE_LIMIT = "pageLimit"
    const val EXTRA_GALLERY_IMPORT = "galleryImport"
    const val EXTRA_RESULT_FORMATS = "resultFormats"
    const val EXTRA_SCANNER_MODE = "scannerMode"
  }
}

class GmsDocumentScanner internal constructor(private val options: GmsDocumentScannerOptions) {
  fun getStartScanIntent(activity: Activity): Task<IntentSender> {
    val intent = Intent(GmsDocumentScannerOptions.ACTION_SCAN).putExtras(options.extras)
    if (activity.packageManager.resolveActivity(intent, 0) == null) {
      return Tasks.forException(IllegalStateException("No document scanner is installed"))
    }
    return Tasks.forResult(PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE).intentSender)
  }
}

object GmsDocumentScanning {
  fun getClient(options: GmsDocumentScannerOptions) = GmsDocumentScanner(options)
}

/**
 * Only pages are kept, with no PDF, unlike ML Kit, whose getPdf gives one for RESULT_FORMAT_PDF.
 */
class GmsDocumentScanningResult private constructor(val pages: List<Page>?) {
  class Page(val imageUri: Uri)

  companion object {
    /** The pages are the result's ClipData items, in order; a result without them is none. */
    fun fromActivityResultIntent(data: Intent): GmsDocumentScanningResult? {
      val clip = data.clipData ?: return null
      return GmsDocumentScanningResult(List(clip.itemCount) { Page(clip.getItemAt(it).uri) })
    }
  }
}
