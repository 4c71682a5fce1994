/*
 * Extracts a zip archive entry by entry as a stream, copying each file's bytes into a matching
 * path under the target folder. Before anything is written for an entry, its resolved path is
 * checked to lie inside the target.
 */
package com.solronix.smartfinevu.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

    /**
     * Extracts every entry of the zip file into targetDir, keeping the entries' folders. The zip
     * file itself is deleted afterwards only when isDeleteZip is true.
     */
    public static void unzip(String zipPath, String targetDir, boolean isDeleteZip) throws IOException {
        File target = new File(targetDir);
        target.mkdirs();
        // The trailing separator keeps a sibling folder from passing the startsWith test. For
        // target /a/t the prefix is "/a/t/", so an entry that resolves to /a/t2/x is rejected.
        String targetPath = target.getCanonicalPath() + File.separator;
        byte[] buffer = new byte[8192];

        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File out = new File(target, entry.getName());
                // An entry name such as "../x" resolves outside the target and throws. Entries
                // extracted before that one stay on disk.
                if (!out.getCanonicalPath().startsWith(targetPath)) {
                    throw new IOException("Zip entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // The parent folders are created here because an archive may list a file without a
                // separate entry for its folder.
                out.getParentFile().mkdirs();
                // An existing file at the same path is overwritten.
                try (OutputStream os = new FileOutputStream(out)) {
                    int len;
                    // On a ZipInputStream, read returns only the current entry's bytes and -1 at
                    // that entry's end, so this loop copies one entry.
                    while ((len = zis.read(buffer)) > 0) {
                        os.write(buffer, 0, len);
                    }
                }
            }
        }

        // Reached only when every entry extracted without an exception, so a failed extraction
        // leaves the zip file in place.
        if (isDeleteZip) {
            new File(zipPath).delete();
        }
    }
}
