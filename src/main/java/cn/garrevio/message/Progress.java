package cn.garrevio.message;

/**
 * Progress message from the SDK: progress is a percent 0..100, currentTime is "yyyy-MM-dd HH:mm:ss".
 */
public class Progress {
    /**
     * Stored as sent; nothing here keeps it within 0..100.
     */
    public int progress;
    public String currentTime;
}
