/*
 * Extracts every entry of a zip file into a destination directory that the constructor creates up
 * front. unzip streams entries one at a time, checks that each resolved path stays inside the
 * destination, then makes directories or copies file bytes in 4 KB chunks. Afterwards, if
 * encryption is enabled, a static flag shared by all instances records whether the last entry's
 * name ends in ".secure"; isSecure reads it.
 */
package in.dorsanex.common;

import android.text.TextUtils;
import android.util.Log;

import in.dorsanex.effortplus.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {

    private static boolean secureFlag = false;
    private final String secureExtension = "secure";

    private String zipPath;
    private String destDir;

    public ZipExtractor(String zipPath, String destination) {
        this.zipPath = zipPath;
        this.destDir = destination;
        ensureDirectory("");
    }

    private void ensureDirectory(String dir) {
        File makeDir = new File(destDir + dir);
        if (!makeDir.isDirectory()) {
            makeDir.mkdirs();
        }
    }

    private File resolveEntry(String name) throws IOException {
        // Both paths are canonicalized so ".." and links resolve before comparing: with destDir
        // "/data/x" and name "/../y", target becomes "/data/y" and is rejected.
        File base = new File(destDir).getCanonicalFile();
        File target = new File(destDir + name).getCanonicalFile();
        String basePath = base.getPath();
        // The trailing separator stops a sibling such as "/data/xy" from passing the prefix test
        // for "/data/x".
        if (!basePath.endsWith(File.separator))
            basePath += File.separator;
        if (!target.equals(base) && !target.getPath().startsWith(basePath))
            throw new IOException("Zip entry outside destination: " + name);
        return target;
    }

    public static boolean isSecure() {
        return secureFlag;
    }

    private boolean endsWithSecure(String zipName) {
        if (!TextUtils.isEmpty(zipName)) {
            // Splits on literal dots, so "report.SECURE" gives ["report", "SECURE"] and matches
            // case-insensitively while "report.zip" does not; a null or empty name returns false.
            String[] tokens = TextUtils.split(zipName, "\\.");
            if (tokens != null && tokens.length > 0) {
                String lastToken = tokens[tokens.length - 1];
                if (lastToken.equalsIgnoreCase(secureExtension))
                    return true;
            }
        }
        return false;
    }

    public boolean unzip() {
        try {
            FileInputStream fin = new FileInputStream(zipPath);
            ZipInputStream zin = new ZipInputStream(fin);
            // filename holds the last entry's name after the loop; with no entries it stays null
            // and the secure check yields false.
            String filename = null;
            ZipEntry ze = null;
            try {
            // Any exception, including a rejected entry path, stops the loop; files already
            // written stay on disk and unzip returns false.
            while ((ze = zin.getNextEntry()) != null) {
                filename = ze.getName();
                Log.v("Decompress", "Unzipping " + filename);
                File target = resolveEntry(ze.getName());
                if (ze.isDirectory())
                    ensureDirectory(ze.getName());
                else {
                    FileOutputStream fout = new FileOutputStream(target);
                    try {
                    byte[] buffer = new byte[4096];
                    int len;
                    while ((len = zin.read(buffer)) != -1) {
                        fout.write(buffer, 0, len);
                    }
                    zin.closeEntry();
                    } finally {
                        fout.close();
                    }
                }
            }
            } finally {
                zin.close();
            }
            // the last entry's extension decides the secure flag
            if (AppUtils.isEncryptionEnabled())
                secureFlag = endsWithSecure(filename);
        } catch (Exception e) {
            Log.e("Decompress", "unzip", e);
            return false;
        }
        return true;
    }
}
