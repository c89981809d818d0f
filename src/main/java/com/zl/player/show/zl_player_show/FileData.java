package com.zl.player.show.zl_player_show;

/**
 * One downloaded clip: name is the file's absolute path, size its length in bytes.
 */
public class FileData {
    /**
     * Absolute path of the clip.
     */
    private final String name;
    private final long size;

    public FileData(String name, long size) {
        this.name = name;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }
}
