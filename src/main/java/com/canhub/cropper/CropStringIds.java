package com.canhub.cropper;

/**
 * Fields are non-final, so callers may reassign these resource ids.
 */
public abstract class CropStringIds {

  public static int stringIdOne = R.string.crop__pick_from_gallery;
  public static int stringIdTwo = R.string.crop__pick_error;
  public static int stringIdThree = R.string.crop__saving;
}
