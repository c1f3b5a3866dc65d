/*
 * AutoRegisteredTask's result: the server's code, -1 without an answer, and the IDs that were
 * sent.
 */
package com.ixlerix.xgcameralib.bean;

public class ARResult {
	public int code;
	public String userID;
	public String userName;
}
