/*
 * Asks the server to delete a user off the main thread, and wraps the answer's code, with the IDs
 * that were sent, in a DUResult.
 */
package com.ixlerix.xgcameralib.task;

import android.os.AsyncTask;

import com.ixlerix.xgcameralib.bean.DUParam;
import com.ixlerix.xgcameralib.bean.DUResult;
import com.ixlerix.xgcameralib.util.HttpUtil;

import org.json.JSONObject;

/**
 * 在服务器删除用户
 */
public class DeleteUserByIDTask extends AsyncTask<DUParam, Void, DUResult> {
	@Override
	protected DUResult doInBackground(DUParam... params) {
		DUParam param = params[0];
		JSONObject answer = HttpUtil.post("delete", "userID", param.userID, "userName", param.userName);
		DUResult result = new DUResult();
		result.userID = param.userID;
		result.userName = param.userName;
		// -1 when post gave null, as when the server can't be reached, or when the reply has no
		// code.
		result.code = answer == null ? -1 : answer.optInt("code", -1);
		return result;
	}
}
