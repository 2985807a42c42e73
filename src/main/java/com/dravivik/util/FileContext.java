package com.dravivik.util;

/**
 * A FileListener registered at a path: it is told of the events below that path.
 */
public interface FileContext extends FileListener {

    public String getPath();
}
