/*
 * Ignores context; path is a fixed relative folder.
 */
package com.chaquo.python.android;

import android.content.Context;

/**
 * Stand-in for Chaquopy's AndroidPlatform (Chaquopy is not served here): names the folder that
 * holds the app's Python code, src/main/python, relative to the working directory.
 */
public class AndroidPlatform {
  public final String path = "src/main/python";

  public AndroidPlatform(Context context) {}
}
