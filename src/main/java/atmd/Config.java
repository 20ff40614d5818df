/*
 * Keeps one process-wide Properties table of configuration values, filled when the class loads.
 * The table draws on every .properties file under the classpath directories and under the
 * directories that hold classpath jars. Each file's keys are prefixed with the file's base name,
 * and ${a.b} references in values are resolved against the table. get reads the table and, on a
 * miss, loads the value from the classpath resource config/<prefix>.properties and stores it.
 * Every typed getter goes through get.
 */
package atmd;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class Config {
    private static Logger logger = Logger.getLogger(Config.class);
    
    public static void main(String[] args){
        for(Map.Entry<Object, Object> entry : PS.entrySet()){
            System.out.println(entry.getKey().toString()+ '=' + entry.getValue());
        }
        System.out.println(Config.get("test.chinese"));
    }

    /**
     * Directories are accepted so that search can descend into them; files are accepted when their
     * name ends in .properties, in any case.
     */
    private static final FileFilter filter = new FileFilter() {
        public boolean accept(File file) {
            if (file.isDirectory() || file.getAbsolutePath().toLowerCase().endsWith(".properties"))
                return true;
            return false;
        }
    };

    /**
     * Shared table written by load and get and read by every getter; Properties synchronizes each
     * single call.
     */
    private static Properties       PS;

    static {
        PS = new Properties();
        // Entries are split on the platform's path separator. For a file entry such as a jar, its
        // containing directory is scanned.
        String[] classPaths = System.getProperty("java.class.path").split(File.pathSeparator);
        for (String path : classPaths) {
            File file = new File(path);
            
            if(file.isDirectory()){
                load(file);
            }else{
                // Several jars in one directory make that directory be scanned once per jar,
                // rewriting the same keys.
                load(file.getAbsoluteFile().getParentFile());
            }
        }
    }

    public synchronized static void load(String startDirectory) {
        File dir = new File(startDirectory);
        load(dir);
    }
    
    /**
     * Loads every file that search finds and then logs the whole table at warn level. The files
     * come from a HashSet, so when several of them write the same key, which value ends up in the
     * table is not fixed.
     */
    public static void load(File dir){
        if (!dir.exists() || !dir.canRead()) {
            logger.warn("can not load: " + dir.getAbsolutePath());
            return;
        }

        for (File file : search(dir)) {
            loadFromFile(file);
        }

        String configs = "";
        for (Map.Entry<Object, Object> entry : PS.entrySet()) {
            configs += "\r\n" + entry.getKey() + '=' + entry.getValue();
        }

        logger.warn("configs: " + configs);
    }

    /**
     * Returns the path itself when it is an accepted file; otherwise it returns the union of the
     * results for its accepted children.
     */
    private static HashSet<File> search(File path) {
        HashSet<File> hs = new HashSet<File>();
        if (path.isFile() && filter.accept(path)) {
            logger.warn("find a config: " + path.getAbsolutePath());
            hs.add(path);
        } else if (path.isDirectory()) {
            for (File child : path.listFiles(filter))
                hs.addAll(search(child));
            return hs;
        }
        return hs;
    }

    private static void loadFromFile(File file) {
        logger.info("start loading config: " + file);
        InputStream fis = null;
        // Given app.properties, the prefix is app., so its key port is stored as app.port.
        String prefix = file.getName().replaceAll(".properties$", "") + '.';
        try {
            Properties props = new Properties();
            fis = new FileInputStream(file);
            props.load(fis);

            loadFromProperties(prefix, props);
        } catch (Throwable e) {
            logger.error(e.toString(), e);
        } finally {
            // A null stream here means the file could not be opened.
            if (fis == null)
                logger.error("不存在的路径：" + file);
            else {
                try {
                    fis.close();
                } catch (Exception e) {
                    logger.error(e.toString(), e);
                }
            }
        }
        
        logger.info("load succeed");
    }

    private static void loadFromProperties(String prefix, Properties props) {
        for (Map.Entry<Object, Object> entry : props.entrySet()) {
            String value = entry.getValue().toString();
            PS.setProperty(prefix + entry.getKey().toString(), value);
        }
        // Every value in the whole table is resolved again, so references to keys from earlier
        // files resolve now. References to keys from later files stay literal until a later load
        // resolves them again.
        for (Map.Entry<Object, Object> entry : PS.entrySet()) {
            String str = replaceVariable(entry.getValue().toString());

            PS.setProperty(entry.getKey().toString(), str);
        }
    }

    private static String replaceVariable(String value) {
        // Matches a value that contains ${key} where key has at least one dot, such as ${db.host};
        // ${home} is not matched. The lazy prefix makes group 1 the first reference. Given
        // a.b=root, the value ${a.b}/x becomes root/x. The first reference that cannot be resolved
        // ends the loop, and it and any later references stay as written.
        String reg = "^.*?\\$\\{(\\w+(\\.\\w+)+)\\}.*$";
        String str = value;
        while (str.matches(reg)) {
            String key = str.replaceAll(reg, "$1");
            String replacement = get(key);
            if (replacement == null) {
                break;
            }
            str = str.replace("${" + key + "}", replacement);
        }
        return str;
    }

    /**
     * A value found through the resource fallback has its variables resolved and is cached in the
     * table, so later calls for it skip the resource read.
     */
    public static String get(String key) {
        String property = PS.getProperty(key);
        // An empty value counts as missing. Key db.url then falls back to the classpath resource
        // config/db.properties, property url; a key without a '.' has no fallback.
        if (StringUtils.isEmpty(property)) {
            int index = key.indexOf('.');
            if (index < 0)
                return null;
            InputStream resourceStream = null;
            try {
                ClassLoader classLoader = Config.class.getClassLoader();
                // A null loader means Config came from the bootstrap loader, so the system loader
                // is used for the resource lookup.
                if (classLoader == null)
                    classLoader = ClassLoader.getSystemClassLoader();

                final String path = "config/"
                        + key.substring(0, index) + ".properties";
                URL url = classLoader.getResource(path);

                if (url != null)
                    resourceStream = url.openStream();

                if (resourceStream == null) {
                    logger.warn("can not find config: " + key);
                    return null;
                }

                Properties props = new Properties();
                props.load(resourceStream);

                property = props.getProperty(key.substring(index + 1));
                props.clear();
            } catch (IOException e) {
                e.printStackTrace();
                logger.error("can not find config: " + key, e);
                property = null;
            } finally {
                IOUtils.close(resourceStream);
            }

            if (property != null) {
                property = replaceVariable(property);

                PS.setProperty(key, property);
                logger.warn("load a property : " + key + '=' + property);
            }
        }

        return property;
    }

    public static String get(String key, String defaultValue) {
        String value = get(key);
        return value == null ? defaultValue : value;
    }

    /**
     * Given a;b this returns a and b; a missing key returns one empty string.
     */
    public static String[] getStringList(String key) {
        return Config.get(key, "").split(";");
    }

    /**
     * A missing key gives 0; a value that is not a number throws NumberFormatException.
     */
    public static int getInt(String key) {
        return Integer.parseInt(Config.get(key) == null ? "0" : Config.get(key));
    }

    public static int getInt(String key, int defaultValue) {
        String value = get(key);
        if (value == null) {
            return defaultValue;
        } else {
            return Integer.parseInt(value);
        }
    }

    public static long getLong(String key) {
        String value = get(key);
        return Long.parseLong(value == null ? "0" : value);
    }

    public static long getLong(String key, long defaultValue) {
        String value = get(key);
        if (value == null) {
            return defaultValue;
        } else {
            return Long.parseLong(value);
        }
    }

    /**
     * A missing key gives false; only true, in any case, parses as true.
     */
    public static boolean getBoolean(String key) {
        String value = get(key);
        return value == null ? false : Boolean.parseBoolean(value);
    }

}
