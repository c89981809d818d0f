package cn.garrevio.message;

/**
 * REAL_CAPTURE message from the SDK: the file the snapshot was written to.
 */
public class Capture {
    /**
     * Taken from the message as given; nothing here checks the path.
     */
    public String fileName;
}
