/*
 * Tests Config, which loads every .properties file under a folder and keys each entry by file name
 * plus key. It also resolves ${key} placeholders across files and serves values through plain and
 * typed getters. Values from the class-path config folder are visible as well. All tests share
 * Config's static key set, so each test writes files with names of its own to keep its keys from
 * clashing with keys from other tests.
 */
package atmd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each test loads its own files from a temporary folder; the loaded keys are shared by all tests,
 * so each test uses file names of its own.
 */
public class ConfigTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates parent folders first so nested paths such as sub/loadapp.properties can be written.
     * Text is stored as ISO-8859-1 bytes.
     */
    private void write(String path, String text) throws IOException {
        File file = new File(tmp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("ISO-8859-1"));
    }

    @Test
    public void programPrintsPropertiesBesideItsJarAndTestChinese() throws Exception {
        write("db.properties", "host=localhost\nurl=jdbc:x://${db.host}/app\n");
        write("app.properties", "list=a;b\n");
        // As "java -jar atmd.jar" in its own folder: a class-path entry without a directory part.
        String classPath = "atmd.jar" + File.pathSeparator + System.getProperty("java.class.path");
        // Both stdout encoding properties are set so the Chinese value is printed as UTF-8
        // whichever of the two the running JDK reads. Stderr goes to a file so it cannot fill a
        // pipe.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Dsun.stdout.encoding=UTF-8", "-Dstdout.encoding=UTF-8", "-cp", classPath, "atmd.Config")
                .directory(tmp.getRoot()).redirectError(tmp.newFile("err.log")).start();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        InputStream in = process.getInputStream();
        // Stdout is drained fully before waitFor, since a child blocked on a full pipe would never
        // exit.
        for (int b = in.read(); b != -1; b = in.read()) {
            buffer.write(b);
        }
        assertEquals(0, process.waitFor());
        // Splits on an optional carriage return so the check works with either line ending.
        List<String> lines = Arrays.asList(buffer.toString("UTF-8").split("\r?\n"));
        // Keys are prefixed by file name without the extension, and ${db.host} in the url is
        // replaced by localhost.
        assertTrue(lines.toString(), lines.containsAll(Arrays.asList("db.host=localhost",
                "db.url=jdbc:x://localhost/app", "app.list=a;b", "test.chinese=\u4e2d\u6587")));
        // The program's last output line is the Chinese text by itself.
        assertEquals("\u4e2d\u6587", lines.get(lines.size() - 1));
    }

    @Test
    public void loadPrefixesKeysAndResolvesPlaceholdersAcrossFiles() throws Exception {
        write("loaddb.properties", "host=localhost\n");
        // A file in a subfolder is still prefixed by its file name alone, so the key is
        // loadapp.url, not sub.loadapp.url.
        write("sub/loadapp.properties", "url=jdbc:x://${loaddb.host}/app\nother=${nope.key}/x\n");
        Config.load(tmp.getRoot().getAbsolutePath());

        assertEquals("localhost", Config.get("loaddb.host"));
        assertEquals("jdbc:x://localhost/app", Config.get("loadapp.url"));
        // A placeholder naming no loaded key is left as written.
        assertEquals("${nope.key}/x", Config.get("loadapp.other"));
        // A key is found only under its own file's prefix.
        assertNull(Config.get("loadapp.host"));
    }

    @Test
    public void getTreatsEmptyAsMissingAndFallsBackToClassPath() throws Exception {
        write("getter.properties", "key=value\nempty=\n");
        // An empty value hides the one loaded from the class-path folders.
        write("test.properties", "chinese=\n");
        Config.load(tmp.getRoot());

        assertEquals("value", Config.get("getter.key"));
        assertEquals("value", Config.get("getter.key", "default"));
        assertNull(Config.get("getter.missing"));
        assertEquals("default", Config.get("getter.missing", "default"));
        // An empty value counts as missing in both get overloads, so the default is returned.
        assertNull(Config.get("getter.empty"));
        assertEquals("default", Config.get("getter.empty", "default"));
        // config/test.properties on the class path
        assertEquals("\u4e2d\u6587", Config.get("test.chinese"));
    }

    @Test
    public void typedGettersParseValuesOrGiveDefaults() throws Exception {
        write("typed.properties", "list=a;b\nint=42\nlong=9000000000\nyes=TRUE\nno=yes\n");
        Config.load(tmp.getRoot());

        // Lists split on semicolons; a missing key gives an array holding one empty string, not an
        // empty array.
        assertArrayEquals(new String[] { "a", "b" }, Config.getStringList("typed.list"));
        assertArrayEquals(new String[] { "" }, Config.getStringList("typed.missing"));
        assertEquals(42, Config.getInt("typed.int"));
        // Without a default, a missing numeric key gives 0.
        assertEquals(0, Config.getInt("typed.missing"));
        assertEquals(42, Config.getInt("typed.int", 7));
        assertEquals(7, Config.getInt("typed.missing", 7));
        assertEquals(9000000000L, Config.getLong("typed.long"));
        assertEquals(0L, Config.getLong("typed.missing"));
        assertEquals(9000000000L, Config.getLong("typed.long", 7L));
        assertEquals(7L, Config.getLong("typed.missing", 7L));
        // "TRUE" parses regardless of case, but "yes" and a missing key give false.
        assertTrue(Config.getBoolean("typed.yes"));
        assertFalse(Config.getBoolean("typed.no"));
        assertFalse(Config.getBoolean("typed.missing"));
    }

    /**
     * A value that is present but not numeric throws even with a default, which applies only to
     * missing keys.
     */
    @Test(expected = NumberFormatException.class)
    public void getIntRejectsText() throws Exception {
        write("badint.properties", "int=abc\n");
        Config.load(tmp.getRoot());
        Config.getInt("badint.int", 7);
    }
}
