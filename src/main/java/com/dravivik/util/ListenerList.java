package com.dravivik.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * Listeners in the order added. array() hands back a snapshot that later changes leave alone,
 * so it can be looped over while other threads add or remove.
 */
public class ListenerList<T> {

    private Class<T> type;

    private List<T> list = new ArrayList<T>();

    /**
     * Snapshot of list, or null once list has changed since it was made.
     */
    private T[] array;


    public ListenerList(Class<T> type) {
        this.type = type;
    }

    public synchronized void add(T l) {
        list.add(l);
        array = null;
    }

    public synchronized void remove(T l) {
        if (list.remove(l))
            array = null;
    }

    @SuppressWarnings("unchecked")
    public synchronized T[] array() {

        if (array == null)
            array = list.toArray((T[])Array.newInstance(type, list.size()));

        return array;
    }
}
