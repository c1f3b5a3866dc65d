/*
 * Input for AutoRegisteredTask: the user's IDs, the frame as JPEG bytes, the face bitmap and its
 * centre.
 */
package com.ixlerix.xgcameralib.bean;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.io.ByteArrayOutputStream;

public class ARParam {
	public String userID;
	public String userName;
	public ByteArrayOutputStream picData;
	public Bitmap bmp;
	public Point faceCenter;
}
