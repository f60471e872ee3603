package com.canhub.cropper;

/**
 * Four corners, four edges, then center; each id stays reassignable.
 */
public abstract class CropViewIds {

  public static int viewIdOne = R.id.top_left;
  public static int viewIdTwo = R.id.top_right;
  public static int viewIdThree = R.id.bottom_left;
  public static int viewIdFour = R.id.bottom_right;
  public static int viewIdFive = R.id.left;
  public static int viewIdSix = R.id.top;
  public static int viewIdSeven = R.id.right;
  public static int viewIdEight = R.id.bottom;
  public static int viewIdNine = R.id.center;
}
