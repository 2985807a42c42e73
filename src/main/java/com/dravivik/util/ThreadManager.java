package com.dravivik.util;

/**
 * Keeps registered threads in registration order and tells ThreadListeners of changes.
 */
public interface ThreadManager {

    public void registerThread(Thread thread);

    public void unregisterThread(Thread thread);

    public int getThreadCount();

    public Thread[] getThreads();

    public void addThreadListener(ThreadListener listener);

    public void removeThreadListener(ThreadListener listener);
}
