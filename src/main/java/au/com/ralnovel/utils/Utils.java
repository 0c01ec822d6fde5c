/*
 * File helpers. One sleeps without letting an interrupt escape, one extracts a zip archive below a
 * folder, and one deletes a file or a whole folder tree.
 */
package au.com.ralnovel.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Utils {

    public static void sleepForInSecs(int secs) {
        try {
            // Multiplying by 1000L does the arithmetic in long, so large second counts cannot
            // overflow int.
            Thread.sleep(secs * 1000L);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers further up can still see that an interrupt
            // happened.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Extracts every folder and file of the zip below dir.
     */
    public static void unzip(File zip, File dir) throws IOException {
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Entry names are resolved relative to dir, so a name like "media/slides/2.jpg"
                // lands at dir/media/slides/2.jpg.
                File target = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Archives may list files without separate folder entries, so each file's parent
                // folders are created first.
                target.getParentFile().mkdirs();
                try (InputStream in = zipFile.getInputStream(entry);
                     OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        }
    }

    /**
     * Deletes the file, or the folder with everything below it.
     */
    public static void deleteRecursively(File file) {
        // listFiles returns null for a plain file or a path that does not exist, so recursion
        // stops there. Folders are emptied before they are deleted, because delete fails on a
        // folder that still has contents.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
