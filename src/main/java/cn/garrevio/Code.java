/*
 * Groups the integer codes used across the SDK, such as the replayCode that
 * VideoSDK.PlayBackControl takes. ErrorCode stores explicit values and descriptions. ReplayCode,
 * StatusCode and MessageType use their ordinal as the code, so inserting or reordering their
 * constants changes every later number.
 */
package cn.garrevio;

public class Code {
    static int counter=0;
    public enum ErrorCode
    {
        SUCCESS(0,"成功"),
        ERROR(-1,"错误"),
        ERROR_INIT(-2,"初始化错误"),
        ERROR_PARAM(-3,"参数错误"),
        ERROR_REQUEST(-4,"请求出现错误"),
        ERROR_CONNECT_SERVER(-5,"服务器连接错误"),
        ERROR_DATA_FORMAT(-6,"数据格式错误"),
        /**
         * Built with the one-argument constructor, so desc stays null and getDesc returns null for
         * this constant only.
         */
        UNKNOWN(-1024);
        private int code;
        private String desc;

        ErrorCode(int code){
            this.code=code;
        }
        ErrorCode(int code,String desc){
            this.code=code;
            this.desc=desc;
        }
        public int getCode(){
            return this.code;
        }
        public String getDesc(){return this.desc;}
    }

    public enum ReplayCode{
                PAUSE,
        NORMAL,
        PROGRESS,
        UNKNOWN;

        /**
         * The ordinal gives the code, so PAUSE is 0, NORMAL 1, PROGRESS 2 and UNKNOWN 3.
         */
        public int getCode(){
            return ordinal();
        }
    }
    public enum  StatusCode{
        STATUS_DEFAULT,
        STATUS_CONN,
        STATUS_WORKING,
        STATUS_STOP,
        STATUS_ERROR;

        public int getCode(){
            return ordinal();
        }
    }

    public enum MessageType{
        MessageType_NULL,
        LOG_MSG,
        RECORD_START,//录像开始
        RECORD_STOP, //录像停止
        REPLAY_PROGRESS,//回放进度
        REAL_CAPTURE, //实时抓拍
        VOD_CAPTURE,   //点播抓拍
        WIFI_SCAN,//wifi扫描
        WIFI_PAIR,//wifi配对
        WIFI_CONN,//wifi连接
        REAL_TALK_STATUS,
        PLAY_STATUS,
        WIFI_PAIR_LIST,
        WIFI_PAIR_STATUS,
        CONVERT_STATUS,
        COMMON_STATUS,
        COMMON_PROGRESS,
        MessageType_UNKNOWN;

        /**
         * For example, MessageType_NULL is 0, LOG_MSG is 1 and REPLAY_PROGRESS is 4.
         */
        public int getCode(){return ordinal();}
    }

}
