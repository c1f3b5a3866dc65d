/*
 * Wraps a native face detector for camera frames and image files, and forwards detected faces to a
 * face server. configPara stores the frame size, allocates the pixel buffers and starts the
 * detector through initVFC, so it must run before any getFaceInfo call. getFaceInfo turns a bitmap
 * or file into packed RGB bytes, and detectFaceInfo runs the detector and builds a FaceDetectInfo
 * with a full-frame JPEG, a cropped-face JPEG and liveness values. faceDetect, registerUser and
 * deleteUser start background tasks whose results are posted to the ReceiverHandler. The detector
 * object is static, so all instances share it.
 */
package com.ixlerix.xgcameralib.export;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.ixlerix.xgcameralib.bean.ARParam;
import com.ixlerix.xgcameralib.bean.ARResult;
import com.ixlerix.xgcameralib.bean.DUParam;
import com.ixlerix.xgcameralib.bean.DUResult;
import com.ixlerix.xgcameralib.bean.FaceDetectInfo;
import com.ixlerix.xgcameralib.bean.VDParam;
import com.ixlerix.xgcameralib.bean.VDResult;
import com.ixlerix.xgcameralib.config.GlobalConfig;
import com.ixlerix.xgcameralib.task.AutoRegisteredTask;
import com.ixlerix.xgcameralib.task.DeleteUserByIDTask;
import com.ixlerix.xgcameralib.task.VedioDetectTask;
import com.ixlerix.xgcameralib.util.BitmapUtil;
import com.ixlerix.xgcameralib.util.EventUtil;
import com.ixlerix.xgcameralib.util.TransUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.renvanix.openCV;

public class XGFaceDetect {
	private Activity context = null;
	/**
	 * Static, so every instance shares one detector object; each initVFC call replaces it.
	 */
	private static openCV opencv = null;

	/**
	 * Holds the first 28 bytes of the latest detector result; detectFaceInfo reads the face box
	 * from it at startPoint.
	 */
	private byte[] sendbytes = new byte[28];
	/**
	 * After a successful init, slot 0 holds the detector handle that onDestory passes to
	 * VFCRelease.
	 */
	private int[] algHandle = new int[2];
	public static final int GET_FACE_DATA = 0;
	// 检测器handle
	private int nVFCHandle;

	/**
	 * Receives one Message per finished server task, carrying that task's result object.
	 */
	private ReceiverHandler receiverHandler = null;
	

	// 设置宽度，高度，检测数据格式，最小人脸尺寸
	private int dwImgWidth;                                                    
	private int dwImgHeight;                                                   
	private int dataFormat;                                                    
	private int minFaceSize;      
	
	//图片的数据起始点
	private int startPoint;
	/**
	 * The activity is used later by initVFC to reach the app files directory and assets, so it
	 * must be non-null when configPara runs.
	 */
	public XGFaceDetect(Activity con, ReceiverHandler receiverHandler) {
		context = con;
		this.receiverHandler = receiverHandler;
	}

	//模型文件路径
	private String modelpath;
	/**
	 * Set by configPara; only when true can initVFC copy the model file from assets.
	 */
	private boolean isAddModelPath = false;
	/**
	 * 不带模型文件的初始化
	 * @param imgWidth
	 * @param imgHeight
	 * @param dataFormat
	 * @param minFaceSize
	 * @return false when the face detector could not be initialized
	 */
	public boolean configPara(int imgWidth, int imgHeight, int dataFormat, int minFaceSize){
		this.modelpath="";
		isAddModelPath = false;
		// Byte offset of the face box in sendbytes: 8 here, 12 with a model path; the box's four
		// ints span startPoint to startPoint+15, and with 12 that ends exactly at byte 27 of the
		// 28 copied bytes.
		startPoint = 8;
		this.dwImgWidth=imgWidth;
		this.dwImgHeight=imgHeight;
		this.dataFormat=dataFormat;
		this.minFaceSize=minFaceSize;
		// Buffer sizes follow the frame size; for 640x480 these are 307200 ints, 921600 RGB bytes
		// and 1228800 bytes.
		intData = new int[dwImgWidth*dwImgHeight];
		rgb = new byte[dwImgWidth*dwImgHeight*3];
		byteData = new byte[dwImgWidth*dwImgHeight*4];
		return initVFC();
	}
	/**
	 * 带模型文件的初始化
	 * @param modelPath
	 * @param imgWidth
	 * @param imgHeight
	 * @param dataFormat
	 * @param minFaceSize
	 * @return false when the face detector could not be initialized
	 */
	public boolean configPara(String modelPath,int imgWidth, int imgHeight, int dataFormat, int minFaceSize){
		this.modelpath=modelPath;
		isAddModelPath = true;
		startPoint = 12;
		this.dwImgWidth=imgWidth;
		this.dwImgHeight=imgHeight;
		this.dataFormat=dataFormat;
		this.minFaceSize=minFaceSize;
		intData = new int[dwImgWidth*dwImgHeight];
		rgb = new byte[dwImgWidth*dwImgHeight*3];
		byteData = new byte[dwImgWidth*dwImgHeight*4];
		return initVFC();
	}
	/**
	 * Writes static GlobalConfig values, so the settings apply to every instance and every later
	 * task.
	 */
	public void configFaceServer(String ip, String port, int timeout){
		GlobalConfig.IP = ip;
		GlobalConfig.PORT = port;
		GlobalConfig.HTTP_TIMEOUT = timeout;
		GlobalConfig.SERVER_IMG_HOST = ip + "/" + port;
	}
	private int actionType = 0;
	private boolean isStartAction = false;
	private boolean isStartMouth = true;
	private boolean isStartShark = true;
	private boolean isStartNode = true;
	private int tmpTrackId = 1;
	private boolean isTmpStartAction = false;
	/**
	 * Arms a one-shot request; detectFaceInfo applies the action type to the next detected face's
	 * track id.
	 */
	public void setAction(int actionType){
		isStartAction = true;
		this.actionType = actionType;
		
	}
	/**
	 * Releases through the shared static detector; afterwards context is null, so initVFC can no
	 * longer run on this instance.
	 */
	public void onDestory(){
		opencv.VFCRelease(algHandle);
		context = null;
		
	}

	private FaceDetectInfo detectFaceInfo(byte[] bData) {
		FaceDetectInfo fdi = null;
		// A fresh 1 MiB output buffer is allocated for each frame.
		byte[] ppdjVFCVideoFaceInfoByte = new byte[1048576];
		// The bitmap is built before detection because it supplies both the full-frame JPEG and
		// the face crop.
		Bitmap bmp = null;
		bmp = BitmapUtil.createMyBitmap(bData, dwImgWidth,
				dwImgHeight);
		opencv.VFCProcess(nVFCHandle, bData, ppdjVFCVideoFaceInfoByte);
		// A zero or negative first byte means no face, and the method returns null.
		if (ppdjVFCVideoFaceInfoByte[0] > 0) {
			int dwTrackId = 0;
			byte[] pointArr = new byte[4];
			System.arraycopy(ppdjVFCVideoFaceInfoByte, 4, pointArr, 0, 4);
			System.arraycopy(ppdjVFCVideoFaceInfoByte, 0, sendbytes, 0, 28);
			dwTrackId = TransUtil.byteArrayToInt(pointArr);
			fdi = new FaceDetectInfo();
			// List order is fixed: 0 raw detector output, 1 full-frame JPEG, 2 face JPEG;
			// faceDetect and registerUser read indices 1 and 2.
			fdi.list.add(ppdjVFCVideoFaceInfoByte);
			

			ByteArrayOutputStream picBaos = new ByteArrayOutputStream();		
			bmp.compress(Bitmap.CompressFormat.JPEG, GlobalConfig.JPEG_QUALITY, picBaos);
			fdi.list.add(picBaos);
			
			//获取最大人脸框的顶点坐标
			byte[] b1 = new byte[4];
			byte[] b2 = new byte[4];
			byte[] b3 = new byte[4];
			byte[] b4 = new byte[4];
			System.arraycopy(sendbytes, startPoint, b1, 0, 4);
			int i1 = TransUtil.byteArrayToInt(b1);
			System.arraycopy(sendbytes, startPoint+4, b2, 0, 4);
			int i2 = TransUtil.byteArrayToInt(b2);
			System.arraycopy(sendbytes, startPoint+8, b3, 0, 4);
			int i3 = TransUtil.byteArrayToInt(b3);
			System.arraycopy(sendbytes, startPoint+12, b4, 0, 4);
			int i4 = TransUtil.byteArrayToInt(b4);
			
			// The box corners are divided by 4 after averaging; with box 100,40,300,240 the center
			// becomes (50,35).
			fdi.faceCenter = new Point(((i1+i3)/2)/4, ((i2+i4)/2)/4);

			//对人脸框进行扩大操作，宽高各扩大2倍，并限制在图片范围内
			int w = i3-i1;
			int h = i4-i2;
			// Each side grows by half the box size and is clamped to the bitmap; box
			// 100,40,300,240 on 640x480 becomes 0,0,400,340, a 400x340 crop.
			i1 = i1-w/2;
			i1 = i1>0 ? i1: 0;
			i2 = i2-h/2;
			i2 = i2>0 ? i2: 0;
			i3 = i3+w/2;
			i3 = i3<bmp.getWidth() ? i3: bmp.getWidth();
			i4 = i4+h/2;
			i4 = i4<bmp.getHeight() ? i4: bmp.getHeight();
			
			ByteArrayOutputStream faceBaos = new ByteArrayOutputStream();
			Bitmap bitmap = Bitmap.createBitmap(bmp, i1, i2, i3-i1, i4-i2, null, false);
			fdi.bmp = bitmap;
			bitmap.compress(Bitmap.CompressFormat.JPEG, GlobalConfig.JPEG_QUALITY, faceBaos);
			fdi.list.add(faceBaos);
			
			fdi.faceID = dwTrackId;
			//只设置一次动作活性检测，设置失败则下次重试
			if(isStartAction){
				isStartAction = false;
				// The action is bound to this frame's track id; a negative result re-arms the
				// request for the next face.
				int resultVal = opencv.VFCSetFLDByTrackId(nVFCHandle, dwTrackId, actionType);
				if (resultVal < 0) {
					isStartAction = true;
				}
			}
			getAction(ppdjVFCVideoFaceInfoByte,fdi);
		}
		return fdi;

	}
	/**
	 * Walks the detector output sequentially: face count, track id and landmark count, then skips
	 * 16 bytes per face and 4 per landmark, reads the face image size, skips that RGB image plus 4
	 * bytes, then reads mouth, shark and node.
	 */
	private void getAction(byte[] ppdjVFCVideoFaceInfoByte,FaceDetectInfo fdi){
		// 活体检测Start
		byte[] tmp = new byte[4];
		int nsrcPos=0;
		System.arraycopy(ppdjVFCVideoFaceInfoByte, nsrcPos, tmp, 0, 4);
		nsrcPos+=4;
		int dwFace = TransUtil.byteArrayToInt(tmp);
		System.arraycopy(ppdjVFCVideoFaceInfoByte, nsrcPos, tmp, 0, 4);
		nsrcPos+=4;
		int dwTrackingId = TransUtil.byteArrayToInt(tmp);
		System.arraycopy(ppdjVFCVideoFaceInfoByte, nsrcPos, tmp, 0, 4);
		nsrcPos+=4;
		int dwLandmarkSize = TransUtil.byteArrayToInt(tmp);
		// With 1 face and 5 landmarks the position moves from 12 to 48, so width is read at 48 and
		// height at 52.
		nsrcPos += dwFace * 16;
		nsrcPos += dwLandmarkSize * 4;
		System.arraycopy(ppdjVFCVideoFaceInfoByte, nsrcPos, tmp, 0, 4);
		nsrcPos+=4;
		int dwFaceImgWidth = TransUtil.byteArrayToInt(tmp);
		System.arraycopy(ppdjVFCVideoFaceInfoByte, nsrcPos, tmp, 0, 4);
		nsrcPos+=4;
		int dwFaceImgHeight = TransUtil.byteArrayToInt(tmp);
		// Continuing that example, a 10x10 face image skips 300 bytes plus 4, so mouth, shark and
		// node are read at 360, 364 and 368.
		int nfaceimgsize = dwFaceImgWidth*dwFaceImgHeight*3;
		nsrcPos += nfaceimgsize;
		nsrcPos += 4;
		System.arraycopy(ppdjVFCVideoFaceInfoByte, nsrcPos, tmp, 0, 4);
		nsrcPos+=4;
		fdi.mouth = TransUtil.byteArrayToInt(tmp);
		System.arraycopy(ppdjVFCVideoFaceInfoByte, nsrcPos, tmp, 0, 4);
		nsrcPos+=4;
		fdi.shark = TransUtil.byteArrayToInt(tmp);
		System.arraycopy(ppdjVFCVideoFaceInfoByte, nsrcPos, tmp, 0, 4);
		nsrcPos+=4;
		fdi.node = TransUtil.byteArrayToInt(tmp);
		// 活体检测End
	}
	// 将一个int数据转换为byte数组
	private byte[] intToBytes(int res) {
		// 一个byte数据占一个字节，一个int数据占四个字节
		byte[] targets = new byte[4];
		// Little-endian order, lowest byte first: 0x01020304 becomes {04, 03, 02, 01}.
		targets[3] = (byte) (res >> 24 & 0xff);// 最高位
		targets[2] = (byte) (res >> 16 & 0xff);// 次高位
		targets[1] = (byte) (res >> 8 & 0xff); // 次低位
		targets[0] = (byte) (res & 0xff); // 最低位
		return targets;

	}
	/**
	 * 类型转换int [] to byte[]
	 * @param iData
	 * @param bData
	 * @param intlen
	 */
    private void intArr2byteArr(int[]  iData, byte[] bData,int intlen){
    	// Each ARGB int becomes three bytes at 3*i with alpha dropped; 0xFF112233 becomes 11, 22,
    	// 33. bData must hold at least 3*intlen bytes.
    	int j=0;
    	int value=0;
    	for (int i = 0; i < intlen; i++) {
			 value = iData[i];
			 j=3*i;
			 bData[j] = (byte) ((value >> 16) & 0xFF);
			 bData[j + 1] = (byte) ((value >> 8) & 0xFF);
			 bData[j + 2] = (byte) (value & 0xFF);
		}
    }
	int[] intData=null;
	byte[] byteData=null;
	byte[] rgb=null;
	ByteBuffer picB = null;
	/**
	 * 从图片中获取人脸坐标信息
	 * @param path 图片路径
	 * @return
	 */
	public FaceDetectInfo getFaceInfo(String path){
		// The buffer holds width*height*4 bytes from configPara; copyPixelsToBuffer throws if the
		// decoded image needs more.
		picB=ByteBuffer.allocate((dwImgHeight*dwImgWidth*4));
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		int byLen = bitmap.getByteCount();
		bitmap.copyPixelsToBuffer(picB);
		// byteData is replaced by the buffer's backing array, so the instance now holds the
		// decoded pixels.
		byteData = picB.array();
		picB.clear();
		// Only the bitmap's own byte count is converted into rgb, which is then the detector
		// input.
		opencv.VFCARGBtoRGB(byteData, rgb,byLen );
		return detectFaceInfo(rgb);
	}
	/**
	 * 从图片bitmap中获取人脸坐标信息
	 * @param bitmap
	 * @return
	 */
	public FaceDetectInfo getFaceInfo(Bitmap bitmap){
		// getPixels fills intData row by row, so the bitmap must not have more pixels than the
		// configured frame.
		int intlen=intData.length;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		bitmap.getPixels(intData, 0,width, 0, 0, width, height);
		// Only the first 3*width*height bytes of the 4-bytes-per-pixel buffer are written and
		// passed on.
		intArr2byteArr(intData,byteData,intlen);
		return detectFaceInfo(byteData);
	}
	/**
	 * 上传头像到服务器检测
	 * @param info
	 */
	public void faceDetect(FaceDetectInfo info){
		// Both casts rely on the list order set in detectFaceInfo, so info must come from
		// getFaceInfo.
		ByteArrayOutputStream picData = (ByteArrayOutputStream) info.list.get(1);
		ByteArrayOutputStream faceOnly = (ByteArrayOutputStream) info.list.get(2);
		VDParam vdParam = new VDParam();
		vdParam.picData = picData;
		vdParam.faceOnly = faceOnly;
		vdParam.faceID = info.faceID;
		// The result is posted with FACE_DETECTED after the task finishes, then the base callback
		// runs.
		VedioDetectTask vedioDetectTask = new VedioDetectTask() {
			@Override
			protected void onPostExecute(VDResult result) {
				// The receiver dispatches on these EventUtil codes: registration and deletion send
				// their own.
				Message m = receiverHandler.obtainMessage();
				m.what = EventUtil.FACE_DETECTED;
				m.obj = result;
				m.sendToTarget();
				super.onPostExecute(result);
			}
		};
		vedioDetectTask.execute(vdParam);
	}
	/**
	 * 自动注册接口
	 * @param userID
	 * @param userName
	 * @param info
	 */
	public void registerUser(String userID, String userName , FaceDetectInfo info){
		// Registration sends the full-frame JPEG plus the face crop bitmap and center, and the
		// result is posted with USER_REGISTRATION.
		ARParam arParam = new ARParam();
		arParam.picData = (ByteArrayOutputStream) info.list.get(1);
		arParam.userName = userName;
		arParam.userID = userID;
		arParam.bmp = info.bmp;
		arParam.faceCenter = info.faceCenter;
		AutoRegisteredTask autoRegisteredTask = new AutoRegisteredTask() {
			@Override
			protected void onPostExecute(ARResult result) {
				Message m = receiverHandler.obtainMessage();
				m.what = EventUtil.USER_REGISTRATION;
				m.obj = result;
				m.sendToTarget();
				super.onPostExecute(result);
			}
		};
		autoRegisteredTask.execute(arParam);
	}
	/**
	 * 注销用户
	 * @param userID
	 * @param userName
	 */
	public void deleteUser(String userID, String userName){
		// Deletion needs only the user id and name, and the result is posted with USER_DELETED.
		DUParam duParam = new DUParam();
		duParam.userID = userID;
		duParam.userName = userName;
		DeleteUserByIDTask deleteUserByIDTask = new DeleteUserByIDTask() {
			@Override
			protected void onPostExecute(DUResult result) {
				Message m = receiverHandler.obtainMessage();
				m.what = EventUtil.USER_DELETED;
				m.obj = result;
				m.sendToTarget();
				super.onPostExecute(result);
			}
		};
		deleteUserByIDTask.execute(duParam);
	}



	// 脸检测器初始化
	private boolean initVFC() {
		// Creates a new shared detector object and clears algHandle before starting a new
		// detector.
		opencv = new openCV();
		algHandle = new int[2];
		//获取程序的当前路径
		String path = context.getApplicationContext().getFilesDir().getPath();
		// The model is copied from assets only when the model directory is the app files directory
		// and the file is absent. Copy errors are printed and the partial file is removed.
		if (isAddModelPath && this.modelpath.equals(path)) {
			//模型文件目录为程序目录时，若模型文件不存在，则从assets拷贝过去
			File file = new File(modelpath,"model_fl.txt");
			// An existing model file is reused as is; the no-model overload never reaches the copy
			// because modelpath is empty.
			if (!file.exists()) {
				try (InputStream read = context.getApplicationContext().getAssets().open("model_fl.txt");
					OutputStream write = new FileOutputStream(this.modelpath+"/model_fl.txt")) {
					byte[] readbyte = new byte[1024];
					int readlength = 0;
					while ((readlength = read.read(readbyte, 0, 1024)) != -1) {
						write.write(readbyte, 0, readlength);
					}
				} catch (IOException e) {
					file.delete();
					e.printStackTrace();
				}                       
			}
		}                                            
		// 初始化FD进行人脸检测
		nVFCHandle = opencv.VFCInitFromModelDir(this.modelpath, 
				dwImgWidth, dwImgHeight,
				dataFormat, minFaceSize, null);
		// On failure the handle stays 0 and algHandle[0] also stays 0; it is logged and false is
		// returned to configPara's caller.
		if (nVFCHandle == 0) {
			Log.e("MainActivity", "VFCInitFromModelDir Failded:"
					+ nVFCHandle);
			return false;
		}
		algHandle[0] = nVFCHandle;    
		return true;
	}                                              
	                                              
	/**
	 * Creates the directory if needed, shows the target path in a Toast and writes the whole
	 * array; write errors are printed and both streams are closed in finally.
	 */
	private void getFile(byte[] bfile, String filePath, String fileName) {
		BufferedOutputStream bos = null;
		FileOutputStream fos = null;
	    File file = null;
	    try {
	    	File dir = new File(filePath);
	    	if(!dir.exists()){
	    		dir.mkdirs();
	    	}
	    	file = new File(filePath+"/"+fileName);
	    	Toast.makeText(context, "file="+file.getAbsolutePath(), Toast.LENGTH_LONG).show();
	    	fos = new FileOutputStream(file);
	    	bos = new BufferedOutputStream(fos);
	    	bos.write(bfile);
	    	} catch (Exception e) {
	    	e.printStackTrace();
	    	} finally {
	    	if (bos != null) {
		    	try {
		    	bos.close();
		    	} catch (IOException e1) {
		    	e1.printStackTrace();
	    	}
	    	}
	    	if (fos != null) {
		    try {
		         fos.close();
		    } catch (IOException e1) {
		    	e1.printStackTrace();
		    }
	    }
	   }
	}
	                                               
	/**
	 * Writes the JPEG stream to a fixed file path; an IOException is logged under the io_exception
	 * tag.
	 */
	private void saveImg(ByteArrayOutputStream baos) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new File("/mnt/sdcard/00/test.jpg"));
			baos.writeTo(fos);
		} catch (IOException e) {
			Log.i("io_exception", e.getMessage());
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}
	




}
