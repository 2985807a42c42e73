package com.dravivik.util;

import java.io.File;
import java.io.IOException;

/**
 * Routes file-system events to registered contexts and listeners, and renames, deletes and
 * shreds files.
 */
public interface FileManager {

    public void registerFileContext(FileContext context);

    public void unregisterFileContext(FileContext context);

    public void addFileListener(FileListener l);

    public void removeFileListener(FileListener l);

    public boolean renameFile(File file, File dest) throws IOException;

    public boolean deleteFile(File file) throws IOException;

    /**
     * Overwrites the file's content, then deletes it.
     */
    public boolean destroyFile(File file) throws IOException;
}
