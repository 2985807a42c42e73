/*
 * Keeps a registry of threads, using a set to catch duplicates and a linked list to keep
 * registration order, and tells ThreadListener objects when membership changes. Register and
 * unregister update both collections together under the manager's lock. They fire an event only
 * when the set actually changed, so repeated or unknown threads produce none. Listeners run on the
 * calling thread while that lock is held.
 */
package com.dravivik.util.platform;

import com.dravivik.util.ListenerList;
import com.dravivik.util.ThreadListener;
import com.dravivik.util.ThreadManager;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultThreadManager implements ThreadManager {

    /**
     * Logger for this class
     */
    private static final Logger logger = Logger.getLogger(DefaultThreadManager.class.getName());


    private Set threads = new HashSet();
    private List threadList = new LinkedList();
    private ListenerList<ThreadListener> listeners = new ListenerList<ThreadListener>(ThreadListener.class);



    /**
     * A null thread is ignored; only a thread the set did not already hold is appended and
     * announced.
     */
    public synchronized void registerThread(Thread thread) {
    
        if (thread == null) return;
        
        if (threads.add(thread)) {
            threadList.add(thread);
            
            if (logger.isLoggable(Level.FINER)) 
                logger.finer("Thread registered: " + thread);
            
            fireThreadRegistered(thread);
        }
    }

    /**
     * A null or unregistered thread changes nothing and fires no event.
     */
    public synchronized void unregisterThread(Thread thread) {

        if (thread == null) return;
    
        if (threads.remove(thread)) {
            threadList.remove(thread);
            
            if (logger.isLoggable(Level.FINER)) 
                logger.finer("Thread unregistered: " + thread);
            
            fireThreadUnregistered(thread);
        }
    }
    
    public synchronized int getThreadCount() {
    
        return threadList.size();
    }
    
    /**
     * The array follows registration order.
     */
    public synchronized Thread[] getThreads() {
    
        return (Thread[])threadList.toArray(new Thread[threadList.size()]);
    }

    public synchronized void addThreadListener(ThreadListener listener) {

        if (listener == null) return;
    
        listeners.add(listener);
    }

    public synchronized void removeThreadListener(ThreadListener listener) {

        if (listener == null) return;
    
        listeners.remove(listener);
    }
    
    
    protected synchronized void fireThreadRegistered(Thread thread) {
    
        ThreadListener[] ls = listeners.array();
        
        for (ThreadListener l : ls) {
            l.threadRegistered(thread);
        }
    }

    protected synchronized void fireThreadUnregistered(Thread thread) {
    
        ThreadListener[] ls = listeners.array();
        
        for (ThreadListener l : ls) {
            l.threadUnregistered(thread);
        }
    }
}
