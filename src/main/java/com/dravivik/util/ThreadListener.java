package com.dravivik.util;

/**
 * Told when a thread is registered with, or unregistered from, a ThreadManager.
 */
public interface ThreadListener {

    public void threadRegistered(Thread thread);

    public void threadUnregistered(Thread thread);
}
