/*
 * Static helpers for resource files on disk. They resolve paths under the app's files directory,
 * compute lowercase hex SHA-1 digests while reading or writing files, and read a stream into a
 * string. They also collect files recursively, delete files along with their emptied parent
 * directories, and map a hash to a two-level blob path. readToString and writeStreamToFile close
 * the stream they are given. getSha1 and readToString log failures and return null instead of
 * throwing.
 */
package de.rendavia.mticket.services.resources;

import android.content.Context;

import de.rendavia.mticket.common.LogCat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;

public class FileUtils {

    private static final String TAG = "FileUtils";

    /**
     * Private constructor; the class only has static members.
     */
    private FileUtils() {
    }

    /**
     * The result of mkdirs is ignored, so a failure only shows up later when the file is opened.
     */
    public static void createFileDirectories(File file) {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
    }

    public static File getAbsoluteFile(Context context, File file) {
        // A relative file keeps only its name under the files directory. For example, "sub/a.txt"
        // becomes <filesDir>/a.txt. Absolute files are returned unchanged.
        if (!file.isAbsolute()) {
            String path = context.getFilesDir().getAbsolutePath() + File.separatorChar + file.getName();
            file = new File(path);
        }

        return file;
    }

    /**
     * Reads the file in 32 KiB chunks and returns the digest as lowercase hex, or null if the file
     * is missing or reading fails.
     */
    public static String getSha1(File file) {
        InputStream stream = null;

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA1");
            stream = new FileInputStream(file);
            byte[] buffer = new byte[32 * 1024];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
            return digestToString(digest.digest());
        } catch (FileNotFoundException e) {
            LogCat.e(TAG, e.getMessage());
        } catch (Exception e) {
            LogCat.stackTrace(TAG, "getSha1", e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    LogCat.e(TAG, e.getMessage());
                }
            }
        }

        // Reached only after a logged failure; callers such as verifyFile treat null as a
        // mismatch.
        return null;
    }

    /**
     * The stream is decoded with the platform default charset and is closed in every case; a read
     * error returns null.
     */
    public static String readToString(InputStream stream) {
        StringBuilder builder = new StringBuilder();
        Reader reader = new InputStreamReader(stream);
        char[] buffer = new char[32 * 1024];
        try {
            int read;
            while ((read = reader.read(buffer)) > 0) {
                builder.append(buffer, 0, read);
            }
            return builder.toString();
        } catch (IOException e) {
            LogCat.stackTrace(TAG, "readToString", e);
            return null;
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                LogCat.stackTrace(TAG, "readToString", e);
            }
        }
    }

    /**
     * Copies the stream into the file after creating its parent directories, hashing the same
     * bytes as they are written. It returns the hex SHA-1 when computeSha1 is set and the
     * algorithm is available, otherwise null. I/O errors while opening or copying propagate, and
     * both streams are closed either way.
     */
    public static String writeStreamToFile(InputStream stream, File file, boolean computeSha1) throws IOException {
        MessageDigest digest = null;
        if (computeSha1) {
            try {
                digest = MessageDigest.getInstance("SHA1");
            } catch (NoSuchAlgorithmException exception) {
                LogCat.stackTrace(TAG, "writeStreamToFile", exception);
            }
        }
        createFileDirectories(file);

        FileOutputStream outStream = null;
        try {
            outStream = new FileOutputStream(file);
            byte[] buffer = new byte[32 * 1024];
            int count;
            while ((count = stream.read(buffer)) > 0) {
                outStream.write(buffer, 0, count);
                if (digest != null) {
                    digest.update(buffer, 0, count);
                }
            }
            if (digest != null) {
                return digestToString(digest.digest());
            }
            return null;
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    LogCat.e(TAG, e.getMessage());
                }
            }
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    LogCat.e(TAG, e.getMessage());
                }
            }
        }
    }

    private static String digestToString(byte[] digest) {
        StringBuilder builder = new StringBuilder();
        for (byte b : digest) {
            // Each byte becomes two hex digits. For example, byte 0x0A gives 10 + 256 = 266, which
            // is "10a" in hex, and substring(1) leaves "0a".
            builder.append(Integer.toString((b & 0xFF) + 0x0100, 16).substring(1));
        }
        return builder.toString();
    }

    /**
     * File.delete fails on a non-empty directory, so the upward walk deletes each emptied ancestor
     * and stops at the first one still holding entries. The return value only reflects whether the
     * file itself was deleted.
     */
    public static boolean deleteWithParents(File file) {
        if (file.delete()) {
            File parent = file.getParentFile();
            if (parent != null) {
                deleteWithParents(parent);
            }
            return true;
        }
        return false;
    }

    /**
     * Depth-first walk that adds absolute paths of regular files only. A missing file adds
     * nothing, and a null listFiles result is skipped. A SecurityException is logged and ends the
     * walk at that point.
     */
    public static void getFileList(File file, Collection<File> target) {
        try {
            if (file.exists()) {
                if (file.isDirectory()) {
                    File[] children = file.listFiles();
                    if (children != null) {
                        for (File child : children) {
                            getFileList(child, target);
                        }
                    }
                } else {
                    target.add(file.getAbsoluteFile());
                }
            }
        } catch (SecurityException e) {
            LogCat.stackTrace(TAG, "getFileList", e);
        }
    }

    /**
     * Splits the hash after its first two characters, so the hash needs at least two. For example,
     * directory "d" and hash "ab12" give d/ab/12.blob. The extra capacity of 7 covers the two
     * separators and ".blob".
     */
    public static String getPathForSha1(String tickDirectory, String sha1) {
        return new StringBuilder(tickDirectory.length() + sha1.length() + 7)
                .append(tickDirectory)
                .append(File.separatorChar)
                .append(sha1, 0, 2)
                .append(File.separatorChar)
                .append(sha1, 2, sha1.length())
                .append(".blob")
                .toString();
    }

}
