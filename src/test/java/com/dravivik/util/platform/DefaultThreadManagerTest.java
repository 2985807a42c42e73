/*
 * Checks DefaultThreadManager with three unstarted threads: registration keeps each thread once,
 * in the order it was first registered; getThreads returns an array that later changes leave
 * alone; and listeners hear only real changes.
 */
package com.dravivik.util.platform;

import com.dravivik.util.ThreadListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;

public class DefaultThreadManagerTest {

    private DefaultThreadManager tm = new DefaultThreadManager();

    private Thread a = new Thread("a");
    private Thread b = new Thread("b");
    private Thread c = new Thread("c");


    @Test
    public void threadsAreKeptOnceInRegistrationOrder() {
        tm.registerThread(b);
        tm.registerThread(a);
        tm.registerThread(b);
        // The repeat of b and the null are both dropped, so five calls leave three threads.
        tm.registerThread(null);
        tm.registerThread(c);
        assertEquals(3, tm.getThreadCount());

        Thread[] before = tm.getThreads();
        assertArrayEquals(new Thread[] { b, a, c }, before);

        tm.unregisterThread(a);
        assertEquals(2, tm.getThreadCount());
        assertArrayEquals(new Thread[] { b, c }, tm.getThreads());
        // The array taken before the unregister still holds a, which shows it is a snapshot.
        assertArrayEquals(new Thread[] { b, a, c }, before);
    }

    @Test
    public void listenersHearEachChangeOnceUntilRemoved() {
        final List<String> heard = new ArrayList<String>();
        ThreadListener l = new ThreadListener() {
            public void threadRegistered(Thread t) { heard.add("+" + t.getName()); }
            public void threadUnregistered(Thread t) { heard.add("-" + t.getName()); }
        };
        tm.addThreadListener(l);

        tm.registerThread(a);
        // Registering a twice and unregistering it twice each give one event, since the second
        // call of each changes nothing.
        tm.registerThread(a);
        tm.registerThread(b);
        tm.unregisterThread(a);
        tm.unregisterThread(a);
        assertEquals(Arrays.asList("+a", "+b", "-a"), heard);

        tm.removeThreadListener(l);
        tm.registerThread(c);
        tm.unregisterThread(b);
        assertEquals(Arrays.asList("+a", "+b", "-a"), heard);
    }
}
