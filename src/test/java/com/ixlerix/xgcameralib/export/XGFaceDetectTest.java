/*
 * Robolectric tests of XGFaceDetect driven by synthetic frames: a white bitmap with one solid
 * rectangle stands in for a face. The assertions pin down where the face centre, the crop and the
 * movement values land. Each detection test calls configPara first; after a failed configPara or
 * onDestory, getFaceInfo is expected to give null. The server test starts the FaceServer stub in
 * process and points the library at it. It then reads each task's outcome from the Message that
 * reaches the ReceiverHandler, with await pumping the main looper so those messages are delivered.
 */
package com.ixlerix.xgcameralib.export;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.Message;

import com.ixlerix.xgcameralib.bean.ARResult;
import com.ixlerix.xgcameralib.bean.DUResult;
import com.ixlerix.xgcameralib.bean.FaceDetectInfo;
import com.ixlerix.xgcameralib.bean.VDResult;
import com.ixlerix.xgcameralib.util.EventUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvanix.openCV;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XGFaceDetectTest {
    /**
     * Frame size passed to configPara and used for every synthetic bitmap; rectangles must fit
     * inside it or setPixel throws.
     */
    static final int W = 160, H = 120;

    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final List<Message> messages = new ArrayList<>();
    /**
     * Built at field initialisation, so each test gets a fresh detector and an empty messages
     * list.
     */
    final XGFaceDetect detect = new XGFaceDetect(activity, new ReceiverHandler() {
        @Override
        public void handleMessage(Message msg) {
            // Copied because the looper recycles the original Message once handleMessage returns.
            messages.add(Message.obtain(msg));
        }
    });

    /** A white frame with one coloured rectangle as the face. */
    static Bitmap frame(int x, int y, int w, int h, int color) {
        Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                bmp.setPixel(i, j, color);
            }
        }
        return bmp;
    }

    /** The next Message that the app's ReceiverHandler gets, once the task has run. */
    Message await() throws InterruptedException {
        // Polls for up to 10 seconds, and each pass idles the main looper so results posted from
        // background tasks are run.
        for (long end = System.currentTimeMillis() + 10000; messages.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Throws IndexOutOfBoundsException, failing the test, if nothing arrived in time.
        return messages.remove(0);
    }

    String modelDir() {
        return activity.getFilesDir().getPath();
    }

    @Test
    public void configParaWithoutModelFindsFaceInBitmap() {
        detect.configPara(W, H, 0, 10);
        FaceDetectInfo info = detect.getFaceInfo(frame(40, 30, 20, 40, Color.RED));
        assertEquals(1, info.faceID);
        // The rectangle spans x 40..59 and y 30..69; its midpoint (50, 50) divided by 4 with
        // integer division gives (12, 12).
        assertEquals(((40 + 60) / 2) / 4, info.faceCenter.x);
        assertEquals(((30 + 70) / 2) / 4, info.faceCenter.y);
        // The crop is expected at twice the rectangle's size, 40 by 80, with the face colour at
        // its centre (20, 40).
        assertEquals(40, info.bmp.getWidth());
        assertEquals(80, info.bmp.getHeight());
        assertEquals(Color.RED, info.bmp.getPixel(20, 40));
        assertEquals(3, info.list.size());
        // Element 1 of list is the whole frame as JPEG, so it decodes back to width W.
        byte[] jpeg = ((ByteArrayOutputStream) info.list.get(1)).toByteArray();
        assertEquals(W, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
    }

    @Test
    public void noFaceOrTooSmallFaceGivesNull() {
        detect.configPara(W, H, 0, 10);
        // An empty rectangle leaves a plain white frame.
        assertNull(detect.getFaceInfo(frame(0, 0, 0, 0, Color.RED)));
        // A rectangle 9 pixels wide, just under the 10 passed as configPara's last argument, is
        // expected to give null as well.
        assertNull(detect.getFaceInfo(frame(40, 30, 9, 40, Color.RED)));
    }

    @Test
    public void configParaWithModelCopiesModelFromAssets() {
        File model = new File(modelDir(), "model_fl.txt");
        assertFalse(model.exists());
        // The model file is absent beforehand; configPara with a folder is expected to write a
        // non-empty model_fl.txt there and return true.
        assertTrue(detect.configPara(modelDir(), W, H, 0, 10));
        assertTrue(model.length() > 0);
        FaceDetectInfo info = detect.getFaceInfo(frame(100, 40, 40, 40, Color.BLUE));
        // Midpoint (120, 60) divided by 4 gives (30, 15).
        assertEquals((100 + 140) / 2 / 4, info.faceCenter.x);
        assertEquals((40 + 80) / 2 / 4, info.faceCenter.y);
    }

    @Test
    public void modelFolderWithoutModelFailsInit() {
        // A folder that does not exist makes configPara return false, and detection stays
        // unavailable afterwards.
        assertFalse(detect.configPara(new File(modelDir(), "none").getPath(), W, H, 0, 10));
        assertNull(detect.getFaceInfo(frame(40, 30, 20, 40, Color.RED)));
    }

    @Test
    public void getFaceInfoReadsImageFile() throws Exception {
        // The same detection through a file path: the frame is saved as PNG in the cache folder
        // and read back by getFaceInfo.
        File png = new File(activity.getCacheDir(), "frame.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            frame(20, 10, 30, 30, Color.GREEN).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        detect.configPara(W, H, 0, 10);
        FaceDetectInfo info = detect.getFaceInfo(png.getPath());
        // Midpoint (35, 25) divided by 4 gives (8, 6).
        assertEquals((20 + 50) / 2 / 4, info.faceCenter.x);
        assertEquals((10 + 40) / 2 / 4, info.faceCenter.y);
        // If the crop reaches half the rectangle's size past each side, as in the first test, it
        // starts at x 5 and is cut at the top edge, putting the centre (35, 25) at (30, 25).
        assertEquals(Color.GREEN, info.bmp.getPixel(30, 25));
    }

    @Test
    public void actionReportsMovementOfTheFace() {
        detect.configPara(modelDir(), W, H, 0, 10);
        // With setAction(2), the first frame has no earlier face to compare against, so shark is
        // expected to be 0.
        detect.setAction(2);
        FaceDetectInfo first = detect.getFaceInfo(frame(40, 30, 20, 40, Color.RED));
        assertEquals(0, first.shark);
        FaceDetectInfo moved = detect.getFaceInfo(frame(50, 36, 20, 44, Color.RED));
        assertEquals(first.faceID, moved.faceID);
        // The moved rectangle keeps its faceID. Its height grows from 40 to 44 (mouth 4), its left
        // edge moves from 40 to 50 (shark 10), and its vertical midpoint moves from 50 to 58 (node
        // 8).
        assertEquals(4, moved.mouth);
        assertEquals(10, moved.shark);
        assertEquals(8, moved.node);
    }

    @Test
    public void onDestoryReleasesTheEngine() {
        detect.configPara(W, H, 0, 10);
        detect.onDestory();
        // Once the engine is released, detection gives null.
        assertNull(detect.getFaceInfo(frame(40, 30, 20, 40, Color.RED)));
    }

    @Test
    public void wrapperConvertsPixelsToRgb() {
        openCV cv = new openCV();
        byte[] rgb = new byte[12];
        // Each 4-byte pixel loses its first byte, so 8 bytes give 6 RGB bytes and the last 6 bytes
        // of rgb stay zero.
        cv.VFCARGBtoRGB(new byte[] {-1, 1, 2, 3, -1, 4, 5, 6}, rgb, 8);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 0, 0, 0, 0, 0, 0}, rgb);
        // Y0 U Y1 V: black and white, then red by BT.601
        cv.VFCYUY2toRGB(new byte[] {16, (byte) 128, (byte) 235, (byte) 128, 76, 85, 76, (byte) 255}, rgb, 4, 1);
        // With U and V at 128, Y values of 16 and 235 come through unchanged as grey, so no range
        // expansion is applied; the second pair shares U 85 and V 255, so both of its pixels get
        // the same colour.
        assertArrayEquals(new byte[] {16, 16, 16, (byte) 235, (byte) 235, (byte) 235, (byte) 254, 1, 0, (byte) 254, 1, 0}, rgb);
    }

    @Test
    public void faceServerRegistersRecognisesAndDeletesUsers() throws Exception {
        // FaceServer is in the default package and is loaded by name; port 0 lets the system
        // choose a free port, which is read back from the server's address.
        HttpServer server = (HttpServer) Class.forName("FaceServer").getMethod("start", int.class).invoke(null, 0);
        detect.configFaceServer("127.0.0.1", String.valueOf(server.getAddress().getPort()), 5000);
        detect.configPara(W, H, 0, 10);
        // Registers the black rectangle's crop as user 7; the stub keeps it as a 16 by 16 grey
        // image.
        detect.registerUser("7", "Ann", detect.getFaceInfo(frame(40, 30, 20, 40, Color.BLACK)));
        Message m = await();
        assertEquals(EventUtil.USER_REGISTRATION, m.what);
        assertEquals(0, ((ARResult) m.obj).code);

        // A black rectangle placed elsewhere gives the same crop content, so the stub matches it
        // to user 7.
        detect.faceDetect(detect.getFaceInfo(frame(90, 50, 20, 40, Color.BLACK)));
        m = await();
        VDResult found = (VDResult) m.obj;
        assertEquals(EventUtil.FACE_DETECTED, m.what);
        assertEquals(0, found.code);
        assertEquals("7", found.userID);
        assertEquals("Ann", found.userName);
        // Yellow's grey level is (299·255 + 587·255) / 1000 = 225, against black's 0. Over the
        // quarter of the crop the rectangle fills, the average difference is about 56, above the
        // stub's limit of 20, so the answer is code 1.
        detect.faceDetect(detect.getFaceInfo(frame(90, 50, 20, 40, Color.YELLOW)));
        assertEquals(1, ((VDResult) await().obj).code);

        detect.deleteUser("7", "Ann");
        m = await();
        assertEquals(EventUtil.USER_DELETED, m.what);
        assertEquals(0, ((DUResult) m.obj).code);
        detect.deleteUser("7", "Ann");
        // The second delete finds no user, so the code is 1.
        assertEquals(1, ((DUResult) await().obj).code);
        server.stop(0);
        detect.deleteUser("7", "Ann");
        // With the server stopped, the connection fails, HttpUtil.post returns null and the task
        // reports -1.
        assertEquals(-1, ((DUResult) await().obj).code);
    }
}
