/*
 * Defines integer event codes 0 through 5 for face detection, face-rectangle updates and user
 * deletion or registration.
 */
package com.ixlerix.xgcameralib.util;

public class EventUtil {

    //设置画面上人脸矩形
    public static final int UPDATE_FACE_RECT = 0;

    //画面上检测到人脸
    public static final int FACE_DETECTED = 1;

    //画面上没有人脸
    public static final int FACE_NOT_DETECTED = 2;

    //用户已删除
    public static final int USER_DELETED = 3;

    //标记某个人脸注册完毕
    public static final int USER_REGISTRATION_COMPLETED = 4;
    /**
     * Distinct from the completed-registration code 4.
     */
    public static final int USER_REGISTRATION = 5;

}
