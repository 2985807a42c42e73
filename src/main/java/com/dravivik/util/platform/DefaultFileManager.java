/*
 * Keeps chains of weakly held FileContext objects keyed by path, sends file and directory events
 * to them and then to the global FileListener objects, and also renames, deletes and shreds files.
 * Events arrive through the Handler returned by getHandler, which passes each callback to the
 * matching protected method. That method walks every separator-delimited ancestor prefix of the
 * path and notifies the live contexts registered under each prefix. It then fires the global
 * listeners with the full path. Registration, unregistration and dispatch all lock the manager, so
 * context callbacks and global listeners run while that lock is held.
 */
package com.dravivik.util.platform;

import com.dravivik.util.FileContext;
import com.dravivik.util.FileListener;
import com.dravivik.util.FileManager;
import com.dravivik.util.ListenerList;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultFileManager implements FileManager {

    /**
     * Number of overwrite passes destroyFile uses, and also the value used when a caller passes
     * fewer than one.
     */
    private static final int DEFAULT_SHRED_ITERATIONS = 1;

    private static final int DEFAULT_GARBAGE_BUFFER_SIZE = 64 * 1024; /* 64KB */
    


    /**
     * Logger for this class
     */
    private static final Logger logger = Logger.getLogger(DefaultFileManager.class.getName());


    /**
     * Node in a singly linked chain of contexts that share one registered path; the map holds the
     * head, and a cleared reference marks a slot that registerFileContext can reuse.
     */
    protected static class Entry {
    
        /**
         * Held weakly, so registration alone does not keep a context reachable; once the context
         * is collected or unregistered, get() returns null and dispatch skips it.
         */
        private Reference ref;
        private Entry next;


        public Entry(Reference ref) {
            this.ref = ref;
        }
    }

    /**
     * Passes every FileListener callback to the manager's protected method of the same name, so an
     * event source can drive the per-path dispatch without access to those methods.
     */
    protected class Handler implements FileListener {

        public void directoryInserted(String path) {
            DefaultFileManager.this.directoryInserted(path);
        }

        public void directoryRemoved(String path) {
            DefaultFileManager.this.directoryRemoved(path);
        }

        public void fileChanged(String path) {
            DefaultFileManager.this.fileChanged(path);
        }

        public void fileInserted(String path) {
            DefaultFileManager.this.fileInserted(path);
        }

        public void fileRemoved(String path) {
            DefaultFileManager.this.fileRemoved(path);
        }
    }




    /**
     * Maps a path string, exactly as getAbsolutePath returns it, to the head Entry of its chain;
     * dispatch looks up the ancestor prefixes of an event path, so a key matches only if it is
     * spelled the same way.
     */
    private Map entries= new HashMap();

    private String sep = File.separator;

    /**
     * Used to step past a separator when moving on to the next prefix, so separators longer than
     * one character also work.
     */
    private int sepLen = sep.length();

    private ListenerList<FileListener> fileListeners = 
        new ListenerList<FileListener>(FileListener.class);
        
    private Handler handler = new Handler();



    /**
     * Fills the first cleared slot in the path's chain if there is one, and otherwise appends a
     * new Entry at the tail; a null context is ignored. The chain is not checked for this context,
     * so registering it twice gives two live entries and two notifications per event.
     */
    public synchronized void registerFileContext(FileContext context) {

        if (context != null) {
        
            String path = getAbsolutePath(context);
            Reference ref = new WeakReference(context);

            Entry e = (Entry)entries.get(path);
            
            if (e != null) {

                // prev not null
                while(e != null) {
                
                    if (e.ref.get() == null) {
                        // absent entry; replace ref;
                        e.ref = ref;
                        return;

                    } else {
                        Entry n = e.next;
                        if (n == null) {
                            n = new Entry(ref);
                            e.next = n;
                            return;
                            
                        } else e = n;
                    }
                }

            } else {
                // prev is null
                e = new Entry(ref);
                entries.put(path, e);
            }
        }
    }
    
    /**
     * Clears, rather than unlinks, each entry whose referent is this exact instance, so the slot
     * stays in place for reuse; the context's path must resolve to the key used at registration,
     * or nothing is found.
     */
    public synchronized void unregisterFileContext(FileContext context) {
        
        if (context != null) {
        
            String path = getAbsolutePath(context);

            Entry e = (Entry)entries.get(path);

            if (e != null) {
                do {
                    if (e.ref.get() == context) e.ref.clear();
                    
                    e = e.next;

                } while(e != null);
            }
        }
    }
    

    /**
     * With separator / and path /a/b/c, the prefixes looked up are /, /a and /a/b, so a context
     * registered at /a/b/c itself is not notified. An empty or null path contains no separator, so
     * only the global listeners fire.
     */
    protected synchronized void fileChanged(String path) {
    
        path = getAbsolutePath(path);
        
        
        int from = 0;
        int i = 0;
        String p = null;

        while(true) {
        
            // The search starts just past the previous separator, so each pass yields the next,
            // longer prefix.
            i = path.indexOf(sep, from);
                
            if (i < 0) {
                // fire events
                fireFileChanged(path);
                return;

            } else {

                // Only the first prefix keeps its trailing separator, so a leading / gives the key
                // /, and a relative path a/b gives a/ rather than a.
                if (from == 0) {
                    // root prefix keeps its separator
                    p = path.substring(0, i+sep.length());

                } else {
                    p = path.substring(0, i);
                }

                Entry e = (Entry)entries.get(p);

                while(e != null) {
                    FileContext fc = (FileContext)e.ref.get();
                
                    if (fc != null) {
                        logger.fine("fileChanged => " + fc);
                        fc.fileChanged(path);
                    }
                    
                    e = e.next;
                }
            }

            from = i + sepLen;
        }
    }

    /**
     * Same prefix walk as fileChanged, calling fileInserted on each live context and then on the
     * global listeners.
     */
    protected synchronized void fileInserted(String path) {
    
        path = getAbsolutePath(path);
        
        
        int from = 0;
        int i = 0;
        String p = null;

        while(true) {
        
            i = path.indexOf(sep, from);
                
            if (i < 0) {
                // fire events
                fireFileInserted(path);
                return;

            } else {

                if (from == 0) {
                    // root prefix keeps its separator
                    p = path.substring(0, i+sep.length());

                } else {
                    p = path.substring(0, i);
                }

                Entry e = (Entry)entries.get(p);

                while(e != null) {
                    FileContext fc = (FileContext)e.ref.get();
                
                    if (fc != null) {
                        logger.fine("fileInserted => " + fc);
                        fc.fileInserted(path);

                    } else {
                        logger.fine("TODO remove garbage-entry: " + e);
                    }
                    
                    e = e.next;
                }
            }

            from = i + sepLen;
        }
    }

    /**
     * Same prefix walk as fileChanged, delivering fileRemoved.
     */
    protected synchronized void fileRemoved(String path) {
    
        path = getAbsolutePath(path);
        
        int from = 0;
        int i = 0;
        String p = null;

        while(true) {
        
            i = path.indexOf(sep, from);
                
            if (i < 0) {
                // fire events
                fireFileRemoved(path);
                return;

            } else {

                if (from == 0) {
                    // root prefix keeps its separator
                    p = path.substring(0, i+sep.length());

                } else {
                    p = path.substring(0, i);
                }

                Entry e = (Entry)entries.get(p);

                while(e != null) {
                
                    FileContext fc = (FileContext)e.ref.get();
                
                    if (fc != null) {
                        logger.fine("fileRemoved => " + fc);
                        fc.fileRemoved(path);
                    }
                    
                    e = e.next;
                }
            }

            from = i + sepLen;
        }
    }

    /**
     * Same prefix walk as fileChanged, delivering directoryInserted.
     */
    protected synchronized void directoryInserted(String path) {
    
        path = getAbsolutePath(path);
        
        int from = 0;
        int i = 0;
        String p = null;

        while(true) {
        
            i = path.indexOf(sep, from);
                
            if (i < 0) {
                // fire events
                fireDirectoryInserted(path);
                return;

            } else {

                if (from == 0) {
                    // root prefix keeps its separator
                    p = path.substring(0, i+sep.length());

                } else {
                    p = path.substring(0, i);
                }

                Entry e = (Entry)entries.get(p);

                while(e != null) {
                    FileContext fc = (FileContext)e.ref.get();
                
                    if (fc != null) {
                        logger.fine("directoryInserted => " + fc);
                        fc.directoryInserted(path);
                    }
                    
                    e = e.next;
                }
            }

            from = i + sepLen;
        }
    }

    /**
     * Same prefix walk as fileChanged, delivering directoryRemoved.
     */
    protected synchronized void directoryRemoved(String path) {
    
        path = getAbsolutePath(path);
        
        
        int from = 0;
        int i = 0;
        String p = null;

        while(true) {
        
            i = path.indexOf(sep, from);
                
            if (i < 0) {
                // fire events
                fireDirectoryRemoved(path);
                return;

            } else {

                if (from == 0) {
                    // root prefix keeps its separator
                    p = path.substring(0, i+sep.length());

                } else {
                    p = path.substring(0, i);
                }

                Entry e = (Entry)entries.get(p);

                while(e != null) {
                    FileContext fc = (FileContext)e.ref.get();
                
                    if (fc != null) {
                        logger.fine("directoryRemoved=> " + fc);
                        fc.directoryRemoved(path);
                    }
                    
                    e = e.next;
                }
            }

            from = i + sepLen;
        }
    }

    protected String getAbsolutePath(FileContext fc) {
        return getAbsolutePath(fc.getPath());
    }
    
    /**
     * Returns the path unchanged and maps only null to the empty string, so keys and prefixes
     * match only when they are spelled identically; relative segments and letter case are not
     * resolved.
     */
    protected String getAbsolutePath(String path) {
    
        if (path == null) return "";
    
        return path;
    }


    public void addFileListener(FileListener l) {
    
        if (l == null) return;
    
        if (logger.isLoggable(Level.FINE)) 
            logger.fine("addFileListener: " + l);
            
        fileListeners.add(l);
    }

    public void removeFileListener(FileListener l) {
        
        if (l == null) return;
    
        if (logger.isLoggable(Level.FINE)) 
            logger.fine("removeFileListener: " + l);
            
        fileListeners.remove(l);
    }
    

    /**
     * Calls each global listener in turn on the caller's thread while the manager lock is held; a
     * listener that throws stops the rest, and the exception propagates to the event source.
     */
    protected void fireFileChanged(String path) {
        
        if (logger.isLoggable(Level.FINE)) 
            logger.fine("fireFileChanged: " + path);
            
        FileListener fls[] = fileListeners.array();
        
        for (FileListener l : fls) {
            l.fileChanged(path);
        }
    }

    protected void fireFileInserted(String path) {
    
        if (logger.isLoggable(Level.FINE)) 
            logger.fine("fireFileInserted: " + path);
            
        FileListener fls[] = fileListeners.array();
        
        for (FileListener l : fls) {
            l.fileInserted(path);
        }
    }

    protected void fireFileRemoved(String path) {
        
        if (logger.isLoggable(Level.FINE)) 
            logger.fine("fireFileRemoved: " + path);
            
        FileListener fls[] = fileListeners.array();
        
        for (FileListener l : fls) {
            l.fileRemoved(path);
        }
    }

    protected void fireDirectoryInserted(String path) {
        
        if (logger.isLoggable(Level.FINE)) 
            logger.fine("fireDirectoryInserted: " + path);
            
        FileListener fls[] = fileListeners.array();
        
        for (FileListener l : fls) {
            l.directoryInserted(path);
        }
    }

    protected void fireDirectoryRemoved(String path) {
        
        if (logger.isLoggable(Level.FINE)) 
            logger.fine("fireDirectoryRemoved: " + path);
            
        FileListener fls[] = fileListeners.array();
        
        for (FileListener l : fls) {
            l.directoryRemoved(path);
        }
    }



    /**
     * Returns the one Handler created with the manager; attach it to the producer of file events
     * so that those events reach the per-path dispatch.
     */
    public Handler getHandler() {
    
        return handler;

    }


    /**
     * File.renameTo and File.delete report failure by returning false rather than throwing.
     */
    public boolean renameFile(File file, File dest) throws IOException {

        return file.renameTo(dest);
    }

    public boolean deleteFile(File file) throws IOException {

        return file.delete();
    }

    /**
     * Uses one pass with a 64KB random buffer.
     */
    public boolean destroyFile(File file) throws IOException {
        
        return destroyFile(file, DEFAULT_SHRED_ITERATIONS,
            DEFAULT_GARBAGE_BUFFER_SIZE);
    }

    /**
     * Returns false if the file is missing, is a directory, or cannot be moved to a fresh name; a
     * check that fails after the rename leaves the file renamed but not overwritten. Otherwise the
     * result is that of the final delete.
     */
    protected boolean destroyFile(File file, int iterations, int garbageBufferSize) throws IOException {

        // File must exist
        if (!file.exists()) return false;
        
        // Must be a file (not a directory)
        if (!file.isFile()) return false;

        // Rename the file
        File dest = rename(file);
        
        if (dest == null) 
            return false; /* could not rename */
        
        // The old name must be gone and the new one present before anything is overwritten, so a
        // rename that did not actually move the file stops here.
        if (file.exists())
            return false; /* could not rename */
        
        if (!dest.exists())
            return false; /* could not find rename file */

        // make garbage data
        
        if (iterations < 1)
            iterations = DEFAULT_SHRED_ITERATIONS;
            
        // One buffer of garbageBufferSize random bytes per pass, all allocated up front; for
        // example, three passes at 64KB hold 192KB.
        byte garbage[][] = makeGarbage(iterations, garbageBufferSize);

        return destroyFileImpl(dest, garbage);
    }

    private static byte[][] makeGarbage(int count, int bufferSize)
        {
        Random random = new Random();
        byte[][] arrs = new byte[count][];

        for (int i = 0; i < count; i++) {
            byte[] buf = new byte[bufferSize];
            random.nextBytes(buf);
            arrs[i] = buf;
        }

        return arrs;
    }

    /**
     * Tries up to 1000 names of the form shr<n>.grb, with n from 0 to 99999, in the file's parent
     * directory. Names already present are skipped. The first free name gets a single rename
     * attempt, and if it fails null is returned without trying another name; null is also returned
     * when all 1000 picks were taken.
     */
    private File rename(File file) throws IOException {
        String prefix = "shr";
        String suffix = ".grb";
        
        File dir = file.getParentFile();
        
        int loops = 1000;
        for (int i=0; i < loops; i++) {
            int rand = (int)(Math.random() * 100000);

            String newName = prefix + rand + suffix;

            File dest = new File(dir, newName);

            if (dest.exists()) {
                continue;
            }
            
            if (file.renameTo(dest)) 
                return dest;
            else 
                return null;
        }

        return null;
    }

    /**
     * Each pass reopens the file in rws mode, so every write must reach the storage device before
     * it returns. The pass then overwrites from offset zero to the current length by repeating its
     * buffer; a 150KB file with a 64KB buffer gets writes of 64KB, 64KB and 22KB. After the last
     * pass the file is cut to zero length and deleted.
     */
    protected boolean destroyFileImpl(File file, byte[][] garbage) throws IOException {

        String mode = "rws";


        for (int i = 0; i < garbage.length; i++) {
        
            RandomAccessFile raf = new RandomAccessFile(file, mode);
                
            try {
                long left = raf.length();

                raf.seek(0);

                byte[] buf = garbage[i];
                int n, bufSize = buf.length;

                while(left > 0) {
                
                    // The minimum never exceeds bufSize, an int, so the cast cannot overflow.
                    n = (int)Math.min(left, bufSize);
                    
                    raf.write(buf, 0, n);
                    left -= n;
                }
            }
            
            finally {
                // Closing in finally means an IOException in mid-pass still releases the handle
                // before it propagates.
                raf.close();
            }
        }

        RandomAccessFile raf = new RandomAccessFile(file, mode);
                
        try {
            raf.seek(0);
            raf.setLength(0);
        }
        
        finally {
            raf.close();
        }
        
        return file.delete();
    }

}
