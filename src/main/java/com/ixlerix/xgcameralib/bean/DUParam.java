/*
 * Input for DeleteUserByIDTask: the IDs sent to the delete action.
 */
package com.ixlerix.xgcameralib.bean;

public class DUParam {
	public String userID;
	public String userName;
}
