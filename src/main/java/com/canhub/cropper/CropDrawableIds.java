/*
 * Holds one drawable resource id in a reassignable public static field.
 */
package com.canhub.cropper;

public abstract class CropDrawableIds {

  public static int resourceId = R.drawable.l_logo_icon;
}
