/*
 * Exercises DefaultFileManager, feeding events into the FileListener that getHandler returns and
 * running the file operations on real files. Recorder logs each event as text, so one assertEquals
 * compares a whole sequence, and feedAll pairs the five calls with the log they should produce.
 */
package com.dravivik.util.platform;

import com.dravivik.util.FileContext;
import com.dravivik.util.FileListener;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class DefaultFileManagerTest {

    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards, so the file
     * tests start from an empty root.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DefaultFileManager fm = new DefaultFileManager();


    /**
     * Records each event it is told of as "method path".
     */
    static class Recorder implements FileContext {

        private String path;
        /**
         * Entries appear in the order the calls arrived, so comparing lists checks order as well
         * as content.
         */
        List<String> events = new ArrayList<String>();

        Recorder(String path) {
            this.path = path;
        }

        public String getPath() { return path; }
        public void fileChanged(String p) { events.add("fileChanged " + p); }
        public void fileInserted(String p) { events.add("fileInserted " + p); }
        public void fileRemoved(String p) { events.add("fileRemoved " + p); }
        public void directoryInserted(String p) { events.add("directoryInserted " + p); }
        public void directoryRemoved(String p) { events.add("directoryRemoved " + p); }
    }

    /**
     * Sends the same path to all five events in interface order and returns what a Recorder that
     * heard each of them exactly once would hold.
     */
    private static List<String> feedAll(FileListener h, String p) {
        h.fileChanged(p);
        h.fileInserted(p);
        h.fileRemoved(p);
        h.directoryInserted(p);
        h.directoryRemoved(p);
        return Arrays.asList("fileChanged " + p, "fileInserted " + p, "fileRemoved " + p,
            "directoryInserted " + p, "directoryRemoved " + p);
    }


    @Test
    public void contextsAtAncestorPathsAreToldOfEachEvent() {
        Recorder dir = new Recorder("/data/docs");
        Recorder root = new Recorder("/");
        // "/data/doc" is a string prefix of the event path but not a parent directory, so it must
        // hear nothing; with self at the exact path, this shows that only strict ancestors, up to
        // "/", are told.
        Recorder unrelated = new Recorder("/data/doc");
        Recorder self = new Recorder("/data/docs/sub/a.txt");
        fm.registerFileContext(dir);
        fm.registerFileContext(root);
        fm.registerFileContext(unrelated);
        fm.registerFileContext(self);

        List<String> expected = feedAll(fm.getHandler(), "/data/docs/sub/a.txt");

        assertEquals(expected, dir.events);
        assertEquals(expected, root.events);
        assertEquals(0, unrelated.events.size());
        assertEquals(0, self.events.size());
    }

    @Test
    public void unregisteredContextIsToldNothingUntilRegisteredAgain() {
        Recorder first = new Recorder("/data");
        Recorder second = new Recorder("/data");
        fm.registerFileContext(first);
        fm.registerFileContext(second);

        // Two contexts share a path, so this checks that unregistering removes only the one given.
        fm.unregisterFileContext(first);
        fm.getHandler().fileChanged("/data/x");
        assertEquals(0, first.events.size());
        assertEquals(Arrays.asList("fileChanged /data/x"), second.events);

        fm.registerFileContext(first);
        fm.getHandler().fileInserted("/data/y");
        assertEquals(Arrays.asList("fileInserted /data/y"), first.events);
    }

    @Test
    public void globalListenerHearsEachEventOnceUntilRemoved() {
        // The path is null because this Recorder is added as a plain listener, not registered at a
        // path.
        Recorder l = new Recorder(null);
        fm.addFileListener(l);

        List<String> expected = feedAll(fm.getHandler(), "/data/a.txt");
        assertEquals(expected, l.events);

        fm.removeFileListener(l);
        feedAll(fm.getHandler(), "/data/b.txt");
        assertEquals(expected, l.events);
    }

    @Test
    public void renameMovesAndDeleteRemoves() throws Exception {
        File file = tmp.newFile("a.txt");
        Files.write(file.toPath(), "hello".getBytes("UTF-8"));
        File dest = new File(tmp.getRoot(), "b.txt");

        assertTrue(fm.renameFile(file, dest));
        assertFalse(file.exists());
        assertEquals("hello", new String(Files.readAllBytes(dest.toPath()), "UTF-8"));

        assertTrue(fm.deleteFile(dest));
        assertFalse(dest.exists());
        assertFalse(fm.deleteFile(dest));
    }

    @Test
    public void destroyFileShredsFilesOnly() throws Exception {
        File file = tmp.newFile("secret.txt");
        Files.write(file.toPath(), new byte[150 * 1024]);

        assertTrue(fm.destroyFile(file));
        // The root being empty shows the file was deleted and not merely overwritten.
        assertEquals(0, tmp.getRoot().list().length);

        // Destroying a file that is already gone, or a directory, returns false, and the directory
        // is left in place.
        assertFalse(fm.destroyFile(file));
        File dir = tmp.newFolder("dir");
        assertFalse(fm.destroyFile(dir));
        assertTrue(dir.isDirectory());
    }
}
