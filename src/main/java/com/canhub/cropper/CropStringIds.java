/*
 * Holds three string resource ids in reassignable public static fields.
 */
package com.canhub.cropper;

public abstract class CropStringIds {

  public static int pickFromGallery = R.string.crop__pick_from_gallery;
  public static int pickError = R.string.crop__pick_error;
  public static int saving = R.string.crop__saving;
}
