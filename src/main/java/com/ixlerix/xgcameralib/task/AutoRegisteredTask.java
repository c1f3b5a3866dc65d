/*
 * Registers a user on the server off the main thread. The face bitmap is JPEG-encoded and sent to
 * the register action together with the frame's JPEG, both IDs and the face centre. The answer's
 * code becomes an ARResult. The result's IDs are copied from the input, not read from the reply.
 */
package com.ixlerix.xgcameralib.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.ixlerix.xgcameralib.bean.ARParam;
import com.ixlerix.xgcameralib.bean.ARResult;
import com.ixlerix.xgcameralib.config.GlobalConfig;
import com.ixlerix.xgcameralib.util.HttpUtil;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;

/**
 * 以整帧与人脸图片在服务器注册用户
 */
public class AutoRegisteredTask extends AsyncTask<ARParam, Void, ARResult> {
	@Override
	protected ARResult doInBackground(ARParam... params) {
		ARParam param = params[0];
		ByteArrayOutputStream face = new ByteArrayOutputStream();
		// param.bmp, picData and faceCenter must all be set, or the background call throws; the
		// quality is read from GlobalConfig on each run.
		param.bmp.compress(Bitmap.CompressFormat.JPEG, GlobalConfig.JPEG_QUALITY, face);
		JSONObject answer = HttpUtil.post("register", "userID", param.userID, "userName", param.userName,
				"picture", HttpUtil.base64(param.picData), "face", HttpUtil.base64(face),
				"x", String.valueOf(param.faceCenter.x), "y", String.valueOf(param.faceCenter.y));
		ARResult result = new ARResult();
		result.userID = param.userID;
		result.userName = param.userName;
		// -1 covers both no reply at all and a reply that has no code.
		result.code = answer == null ? -1 : answer.optInt("code", -1);
		return result;
	}
}
