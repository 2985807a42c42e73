package com.dravivik.util;

/**
 * Told of file-system events, each with the path it concerns.
 */
public interface FileListener {

    public void fileChanged(String path);

    public void fileInserted(String path);

    public void fileRemoved(String path);

    public void directoryInserted(String path);

    public void directoryRemoved(String path);
}
