/*
 * Sends a face for recognition off the main thread: the frame and face JPEGs go Base64-encoded to
 * the detect action with the face ID, and the reply fills a VDResult.
 */
package com.ixlerix.xgcameralib.task;

import android.os.AsyncTask;

import com.ixlerix.xgcameralib.bean.VDParam;
import com.ixlerix.xgcameralib.bean.VDResult;
import com.ixlerix.xgcameralib.util.HttpUtil;

import org.json.JSONObject;

/**
 * 上传整帧与人脸图片到服务器识别
 */
public class VedioDetectTask extends AsyncTask<VDParam, Void, VDResult> {
	@Override
	protected VDResult doInBackground(VDParam... params) {
		VDParam param = params[0];
		JSONObject answer = HttpUtil.post("detect", "faceID", String.valueOf(param.faceID),
				"picture", HttpUtil.base64(param.picData), "face", HttpUtil.base64(param.faceOnly));
		VDResult result = new VDResult();
		result.faceID = param.faceID;
		result.code = answer == null ? -1 : answer.optInt("code", -1);
		// Only a code of 0 reads the user; a null answer has already given -1, so answer is never
		// null here.
		if (result.code == 0) {
			result.userID = answer.optString("userID");
			result.userName = answer.optString("userName");
		}
		return result;
	}
}
