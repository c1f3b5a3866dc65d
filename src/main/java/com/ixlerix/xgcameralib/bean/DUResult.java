/*
 * DeleteUserByIDTask's result: the server's code, -1 without an answer, and the IDs sent.
 */
package com.ixlerix.xgcameralib.bean;

public class DUResult {
	public int code;
	public String userID;
	public String userName;
}
