/*
 * Input for VedioDetectTask: the face's ID with JPEG bytes of the whole frame and of the face
 * alone.
 */
package com.ixlerix.xgcameralib.bean;

import java.io.ByteArrayOutputStream;

public class VDParam {
	public int faceID;
	public ByteArrayOutputStream picData;
	public ByteArrayOutputStream faceOnly;
}
