/*
 * Drives QalamDocScannerModule.scanPages as JavaScript would and plays the scanner's screen
 * through Host. scan() runs the looper until a launch intent waits or the promise settles, and
 * answered() adds a result and then waits for settling. The tests check the options sent to the
 * scanner, that returned pages come back as cache copies in their given order, and the code that
 * each failed start or finish rejects with.
 */
package uz.qalamx.app

import android.app.Activity
import android.net.Uri
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DocScannerTest {
  private val host = Host()
  private val scanner = host.modules.getValue("QalamDocScanner") as QalamDocScannerModule

  /** JavaScript's scanPages call, run until the scanner opens or the promise settles. */
  private fun scan(pageLimit: Int = 3, allowGallery: Boolean = false) = JsPromise().also { p ->
    scanner.scanPages(pageLimit, allowGallery, p)
    host.runUntil(3000) { host.scanRequest() != null || p.settled }
  }

  private fun answered(resultCode: Int, pages: List<Uri>?) = scan().also { p ->
    host.answerScan(resultCode, pages)
    host.runUntil(3000) { p.settled }
  }

  private fun page(name: String, bytes: ByteArray) = Uri.fromFile(File(host.activity.filesDir, name).apply { writeBytes(bytes) })

  @Test
  fun scannedPagesComeBackAsCacheCopiesInOrder() {
    host.installScanner()
    val promise = scan(80, true)
    val options = host.scanRequest()!!.extras!!
    // 80 was asked for and 50 reaches the scanner, so the module limits the page count it passes
    // on.
    assertEquals(50, options.getInt(GmsDocumentScannerOptions.EXTRA_PAGE_LIMIT))
    assertTrue(options.getBoolean(GmsDocumentScannerOptions.EXTRA_GALLERY_IMPORT))
    assertArrayEquals(intArrayOf(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG), options.getIntArray(GmsDocumentScannerOptions.EXTRA_RESULT_FORMATS))
    val bytes = listOf(byteArrayOf(1, 2, 3), byteArrayOf(4, 5))
    host.answerScan(Activity.RESULT_OK, listOf(page("b.jpg", bytes[0]), page("a.jpg", bytes[1])))
    host.runUntil(3000) { promise.settled }
    val copies = (promise.value as List<*>).map { Uri.parse(it as String) }
    assertEquals(listOf("file", "file"), copies.map { it.scheme })
    assertTrue(copies.all { File(it.path!!).parentFile == host.context.cacheDir })
    // b.jpg was returned first, so matching bytes in the given order rather than by name shows the
    // copies keep the scanner's order.
    assertEquals(bytes.map { it.toList() }, copies.map { File(it.path!!).readBytes().toList() })
  }

  @Test
  fun scansEndingWithoutPagesSettleAsTheCodeSays() {
    host.installScanner()
    assertEquals(emptyList<Any>(), answered(Activity.RESULT_CANCELED, null).value)
    assertEquals("SCAN_FAILED", answered(Activity.RESULT_OK, null).code)
    assertEquals("SCAN_FAILED", answered(Activity.RESULT_FIRST_USER, listOf(page("a.jpg", byteArrayOf(1)))).code)
    assertEquals("SCAN_PARSE_ERR", answered(Activity.RESULT_OK, listOf(Uri.fromFile(File(host.activity.filesDir, "gone.jpg")))).code)
  }

  @Test
  fun scansThatCannotOpenAreRejected() {
    assertEquals("MLKIT_UNAVAILABLE", scan().code)
    host.installScanner()
    scan()
    // The previous scan still waits for its answer, so this second call is refused.
    assertEquals("BUSY", scan().code)
    host.answerScan(Activity.RESULT_CANCELED, null)
    shadowOf(host.activity).setThrowIntentSenderException(true)
    assertEquals("LAUNCH_ERR", scan().code)
    // onHostResume(null) leaves the context with no current activity to launch from.
    host.context.onHostResume(null)
    assertEquals("NO_ACTIVITY", scan().code)
  }
}
