/*
 * Checks under Robolectric that the cropper's id holders point into the app's resources. The three
 * strings must be non-blank, the logo must decode with an opaque centre, and the nine view ids
 * must be of type id with the expected entry names, in order.
 */
package uz.qalamx.app

import android.graphics.BitmapFactory
import android.graphics.Color
import com.canhub.cropper.CropDrawableIds
import com.canhub.cropper.CropStringIds
import com.canhub.cropper.CropViewIds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CropIdsTest {
  @Test
  fun cropIdsResolveInTheAppsResources() {
    val res = RuntimeEnvironment.getApplication().resources
    for (id in listOf(CropStringIds.pickFromGallery, CropStringIds.pickError, CropStringIds.saving)) {
      assertTrue(res.getString(id).isNotBlank())
    }
    val logo = BitmapFactory.decodeResource(res, CropDrawableIds.resourceId)
    // Alpha 255 at the centre shows the decoded logo has drawn content there rather than a
    // transparent pixel.
    assertEquals(255, Color.alpha(logo.getPixel(logo.width / 2, logo.height / 2)))
    val views = listOf(
      CropViewIds.topLeft, CropViewIds.topRight, CropViewIds.bottomLeft, CropViewIds.bottomRight,
      CropViewIds.left, CropViewIds.top, CropViewIds.right, CropViewIds.bottom, CropViewIds.center,
    )
    assertEquals(listOf("top_left", "top_right", "bottom_left", "bottom_right", "left", "top", "right", "bottom", "center"), views.map(res::getResourceEntryName))
    assertTrue(views.all { res.getResourceTypeName(it) == "id" })
  }
}
