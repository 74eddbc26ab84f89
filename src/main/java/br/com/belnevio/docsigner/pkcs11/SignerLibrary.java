/*
 * Lists candidate PKCS#11 library files for the running operating system. getAll reads
 * libraries.properties from the classpath and keeps only keys ending in the OS suffix. It splits
 * each value on commas into file names and pairs each name with the OS's system directories.
 * getLibraryPaths then turns that into the full paths a loader can try.
 */
package br.com.belnevio.docsigner.pkcs11;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class SignerLibrary {
    
    private static final String OS = System.getProperty("os.name").toLowerCase();
    /**
     * Filled once in the static block, and the same array is shared by every instance.
     */
    private static String[] SYSTEM_PATHS;
    
    static {
        if (OS.startsWith("windows")) {
            SYSTEM_PATHS = new String[1];
            // OS names beginning with "windows 9" read WinDir, and other Windows versions read
            // SystemRoot.
            if(OS.startsWith("windows 9")) {
                SYSTEM_PATHS[0] = System.getenv("WinDir");
            } else {
                SYSTEM_PATHS[0] = System.getenv("SystemRoot");
            }
            SYSTEM_PATHS[0] = SYSTEM_PATHS[0] + "/System32";
                        
        } else {
            SYSTEM_PATHS = new String[] { "/usr/lib", "/usr/local/lib", "/usr/lib/pkcs11", "/usr/local/ngsrv" };
        }   
    }
    
    public String key;
    public String filename;
    public String[] paths;

    public static SignerLibrary[] getAll() throws IOException {
        InputStream stream = SignerLibrary.class.getClassLoader().getResourceAsStream("libraries.properties");
        Properties properties = new Properties();
        properties.load(stream);
        stream.close();

        List<SignerLibrary> libraries = new ArrayList<>();
        
        // Any OS that is neither Windows nor Mac uses the "_l" keys.
        String suffix = "_l";
        if (OS.startsWith("windows")) {
            suffix = "_w";
        } else if (OS.startsWith("mac")) {
            suffix = "_m";
        }
        
        for (Object key : properties.keySet()) {
            String sKey = (String) key;

            if (!sKey.endsWith(suffix)) {
                continue;
            }
            
            String value = properties.getProperty(sKey);
            // A value such as "a.dll, b.dll" yields two entries, trimmed, both carrying the same
            // key.
            String[] filenames = value.split(",");
            for (String filename : filenames) {
                libraries.add(new SignerLibrary(sKey, filename.trim()));
            }
        }
        return libraries.toArray(new SignerLibrary[0]);
    }

    private SignerLibrary(String key, String filename) {
        this.key = key;
        this.filename = filename;
        
        this.paths = SYSTEM_PATHS;
    }

    public String getKey() {
        return key;
    }

    public String getFilename() {
        return filename;
    }

    public String[] getPaths() {
        return paths;
    }
    
    /**
     * Joins each directory with the file name, so "/usr/lib" and "x.so" give "/usr/lib/x.so".
     */
    public String[] getLibraryPaths() {
        String[] libraryPaths = new String[paths.length];
        for (int i = 0; i < paths.length; i++) {
            libraryPaths[i] = paths[i] + "/" + filename;
        }
        return libraryPaths;
    }
}
