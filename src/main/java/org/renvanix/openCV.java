package org.renvanix;

/**
 * FaceCapture loads in the static block, so a missing library fails on first use of this class,
 * not per call. VFCRelease takes the handle in an int array, like the one VFCInitFromModelDir
 * receives.
 */
public class openCV {
		static{
			// 加载本地库
			System.loadLibrary("FaceCapture");
		}
		// 初始化，返回句柄
		public native int VFCInitFromModelDir(String modelPath, int width, int height, int pixFormat, int minSize, int[] lFcHandle);
		// 自定义向量，分别保存下列各项信息：
		// 0：是否被追踪的人脸（1代表是，0代表否）
		// 1,2：人脸2D坐标（x, y值）
		// 3,4：人脸矩形边界的width x height
		// 5：人脸运动的左右偏转角度
		// 6：人脸运动的前后偏转角度
		// 7：人脸运动的俯仰角度
		// 8：人脸的年龄估计（0-60岁）
		// 9：人脸的性别估计（1：男，2：女）
		// 10：人脸可信度
		// 11：人脸的跟踪ID
		// 12 人脸微笑程度（0-100）
		// 13-16  A-D 依次对应 愤怒，不悦，不屑，镇静
		// 17-20  A-D  厌恶，恐惧，高兴，伤心
		// 驱动必须调用该接口,可以实时获取最新的信息
		public native int VFCProcess(int vFCHandle,byte[] photoData,byte[] valVector);
		
		// argb:输入argb
		// rgb:输出rgb
		public native int VFCARGBtoRGB(byte[] argb, byte[] rgb, int nSize);
		// YUY2转RGB图像
		// yuy2_buffer:输入yuy2
		// rgb_buffer:输出rgb
		public native int VFCYUY2toRGB(byte[] yuy2_buffer, byte[] rgb_buffer, int width, int height);
		// 设置指定的检测目标
		public native int VFCSetFLDByTrackId(int VFCHandle, int nTrackId, int bIsFLD);
		// 释放Handle
		public native int VFCRelease(int[] VFCHandle);

}
