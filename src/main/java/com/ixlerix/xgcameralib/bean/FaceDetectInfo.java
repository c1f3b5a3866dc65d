/*
 * One face found in a frame: its ID, centre, cropped bitmap, encoded images in list, and three
 * liveness values.
 */
package com.ixlerix.xgcameralib.bean;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * 人脸检测结果：list 0 为原始检测数据，1 为整帧 JPEG，2 为人脸 JPEG
 */
public class FaceDetectInfo {
	public int faceID;
	public Point faceCenter;
	public Bitmap bmp;
	public List<Object> list = new ArrayList<Object>();
	// 活体检测：张嘴，摇头，点头
	public int mouth;
	public int shark;
	public int node;
}
