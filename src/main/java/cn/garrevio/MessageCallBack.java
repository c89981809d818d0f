/*
 * Callback given to VideoSDK that receives a numeric message type and a JSON string.
 */
package cn.garrevio;

public interface MessageCallBack {
    void onMessage(int msgType,String msgJsonData);
}
