/*
 * Checks that the package, collected by Host, yields exactly the QalamDocScanner and
 * QalamCameraControl modules and the QalamSmartCamera view manager, each keyed by getName() and of
 * its expected class.
 */
package uz.qalamx.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PackageTest {
  @Test
  fun packageGivesTheHostItsModulesAndViewManagerByJavaScriptName() {
    val host = Host()
    assertEquals(setOf("QalamDocScanner", "QalamCameraControl"), host.modules.keys)
    assertTrue(host.modules["QalamDocScanner"] is QalamDocScannerModule && host.modules["QalamCameraControl"] is QalamCameraControlModule)
    assertEquals(setOf("QalamSmartCamera"), host.viewManagers.keys)
    assertTrue(host.viewManagers["QalamSmartCamera"] is QalamSmartCameraViewManager)
  }
}
