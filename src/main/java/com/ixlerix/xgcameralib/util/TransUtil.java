/*
 * Reads little-endian integers from bytes.
 */
package com.ixlerix.xgcameralib.util;

public class TransUtil {
	// 小端序 byte[4] 转 int，与 intToBytes 相反
	public static int byteArrayToInt(byte[] b) {
		// {0, 1, 0, 0} gives 256.
		return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
	}
}
