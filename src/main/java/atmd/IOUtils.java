/*
 * Small file helpers: joining path segments, copying a file and closing several streams; copyFile
 * relies on close to release both of its streams.
 */
package atmd;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOUtils {
    /**
     * Joins the segments with the platform separator, then collapses runs of separators. On Unix,
     * a/ and /b give a///b and then a/b. The separator is escaped so that a backslash works as a
     * regex literal.
     */
    public static String concateFilePath(String... paths) {
        String path = null;
        for (String str : paths) {
            if (path == null) {
                path = str;
            } else {
                path = path.concat(File.separatorChar + str);
            }
        }

        return path.replaceAll("\\" + File.separator + "{2,}", "\\" + File.separator);
    }

    /**
     * Returns false when the source does not exist and true after copying; an IOException is
     * rethrown as a RuntimeException.
     */
    public static boolean copyFile(String srcFile, String newFile) {
        File file = new File(srcFile);
        if (file.exists()) {
            InputStream inStream = null;
            FileOutputStream outStream = null;
            try {
                int separatorIndex = newFile.lastIndexOf(File.separator);
                // a target without a directory part goes to the working directory
                if (separatorIndex > 0) {
                    File parent = new File(newFile.substring(0, separatorIndex));
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }
                }
                int bytesRead = 0;
                inStream = new FileInputStream(srcFile);
                outStream = new FileOutputStream(newFile);
                byte[] buffer = new byte[1444];
                while ((bytesRead = inStream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, bytesRead);
                }
                return true;
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                close(outStream, inStream);
            }
        }
        return false;
    }

    /**
     * Closes the items in argument order and skips nulls; the first IOException is rethrown, and
     * the items after it stay open.
     */
    public static void close(Closeable... closeable) {
        for(Closeable item : closeable) {
            if(item != null)
                try {
                    item.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
        }
    }
}
