/*
 * Holds nine view ids, four corners, four sides and center, as public statics.
 */
package com.canhub.cropper;

public abstract class CropViewIds {

  /**
   * These fields are not final, so assigning one changes the id later readers get.
   */
  public static int topLeft = R.id.top_left;
  public static int topRight = R.id.top_right;
  public static int bottomLeft = R.id.bottom_left;
  public static int bottomRight = R.id.bottom_right;
  public static int left = R.id.left;
  public static int top = R.id.top;
  public static int right = R.id.right;
  public static int bottom = R.id.bottom;
  public static int center = R.id.center;
}
