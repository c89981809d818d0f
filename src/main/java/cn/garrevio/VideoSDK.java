/*
 * Declares the Java entry points of the native VideoSDK library, which the static block loads when
 * the class initializes. Each method has no Java body and is implemented in native code. Several
 * methods take a MessageCallBack or a Surface, such as the one returned by a window's get().
 */
package cn.garrevio;

import android.view.Surface;

public class VideoSDK {
    public native long Init(String serverAddress);

    public native void Cleanup();

    public native long GetVersion(char[] version, long arrsize);

    public native long Capture(long handle, String szFileName);

    public native long SetMessageCallBack(MessageCallBack msgCallBack);

    //播放前远程下载录像文件
    public native long GetFileByName(String tableId, String startTime, String endTime, String szName, MessageCallBack msgCallBack);

    public native long StopGetFile(long playerId);

    public native long PlayBack(String tableId, String startTime, String endTime, Surface surface, MessageCallBack msgCallBack);

    public native long StopPlayBack(long pHandle);

    public native long PlayBackControl(long pHandle, int replayCode, int recvProgress);

    public native long OpenSound(long pHandle);

    public native long CloseSound(long pHandle);

    public native long surfaceDestroyed(long playerId, Surface surface);

    public native long surfaceChanged(long playerId, Surface surface, int format, int width, int height);

    static {
        // Runs once per class load, so the first VideoSDK created, for example by any window's
        // field, loads the library. If the library cannot be found, UnsatisfiedLinkError is thrown
        // at that point.
        System.loadLibrary("VideoSDK");
    }
}
