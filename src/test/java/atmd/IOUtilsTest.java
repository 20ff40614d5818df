/*
 * Tests IOUtils path joining, file copying and closing: copying builds missing target folders,
 * returns false for a missing source and throws for a folder target.
 */
package atmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IOUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void concateFilePathCollapsesDoubledSeparators() {
        String s = File.separator;
        // A separator at the end of one part and the start of the next collapses into one.
        assertEquals("a" + s + "b" + s + "c", IOUtils.concateFilePath("a" + s, s + "b", "c"));
    }

    @Test
    public void copyFileCreatesMissingFolders() throws Exception {
        File src = tmp.newFile("src.txt");
        Files.write(src.toPath(), "hello".getBytes("UTF-8"));
        String target = IOUtils.concateFilePath(tmp.getRoot().getPath(), "new", "dir", "out.txt");

        assertTrue(IOUtils.copyFile(src.getPath(), target));
        assertEquals("hello", new String(Files.readAllBytes(new File(target).toPath()), "UTF-8"));
        // A missing source gives false rather than an exception.
        assertFalse(IOUtils.copyFile(new File(tmp.getRoot(), "missing.txt").getPath(), target));
        // A folder cannot be opened as the target file.
        assertThrows(RuntimeException.class, () -> IOUtils.copyFile(src.getPath(), tmp.getRoot().getPath()));
    }

    @Test
    public void closeSkipsNullsAndRethrows() {
        final boolean[] closed = { false };
        // The null entry is skipped and the closeable after it is still closed.
        IOUtils.close(null, () -> closed[0] = true);
        assertTrue(closed[0]);

        Closeable failing = () -> {
            throw new IOException("broken");
        };
        // An IOException from close comes out as a RuntimeException.
        assertThrows(RuntimeException.class, () -> IOUtils.close(failing));
    }
}
