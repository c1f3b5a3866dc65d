/*
 * VedioDetectTask's result: the code, the faceID echoed back, and the matched user only when the
 * code is 0.
 */
package com.ixlerix.xgcameralib.bean;

public class VDResult {
	public int code;
	public int faceID;
	public String userID;
	public String userName;
}
