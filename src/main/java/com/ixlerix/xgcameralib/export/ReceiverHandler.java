package com.ixlerix.xgcameralib.export;

import android.os.Handler;

/**
 * 接收服务器结果：what 为 EventUtil 的事件码，obj 为任务结果，由应用继承并重写 handleMessage
 */
public class ReceiverHandler extends Handler {
}
