/*
 * Static settings that are read afresh on each request, so a change takes effect with the next
 * task.
 */
package com.ixlerix.xgcameralib.config;

/**
 * 人脸服务器地址与图片参数，由 XGFaceDetect.configFaceServer 设置
 */
public class GlobalConfig {
	public static String IP = "127.0.0.1";
	public static String PORT = "8080";
	// 连接与读取超时（毫秒）
	public static int HTTP_TIMEOUT = 10000;
	/**
	 * Fixed when the class loads, so later changes to IP or PORT don't reach it.
	 */
	public static String SERVER_IMG_HOST = IP + "/" + PORT;
	public static int JPEG_QUALITY = 90;
}
