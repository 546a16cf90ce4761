/*
 * File helpers for creating, writing, reading and deleting files. The create methods join the
 * parent path and the name with "/". getOrCreateFile throws when the parent is not an existing
 * directory, while getOrCreateDir returns null in that case. writeFile and the delete methods
 * report failure as false, and readFile rethrows any failure as a new IOException with no message
 * or cause.
 */
package com.evvirio.iot.sdk.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

    public static File getOrCreateFile(File parent, String fileName) throws IOException {
        File file = null;
        if (parent.exists() && parent.isDirectory()) {
            String filePath = parent.getPath() + "/" + fileName;
            file = new File(filePath);
            if (!file.exists()) {
                // An existing file is returned as it is, without being emptied.
                file.createNewFile();
            }
        } else {
            throw new IOException("Parent directory illegal");
        }
        return file;
    }

    public static File getOrCreateDir(File parent, String dirName) {
        File dir = null;
        if (parent.exists() && parent.isDirectory()) {
            String dirPath = parent.getPath() + "/" + dirName;
            dir = new File(dirPath);
            if (!dir.exists()) {
                // mkdir creates only one level, so the returned File may not exist if this call
                // fails.
                dir.mkdir();
            }
        }
        return dir;
    }


    /**
     * 向文件中写入原始字节数组
     */
    public static boolean writeFile(File file, byte[] data, boolean append) {

        FileOutputStream fos = null;
        // Null data returns false and leaves the file alone.
        if (ObjectUtils.isNotNull(data)) {
            try {
                if (!file.exists()) {
                    file.createNewFile();
                }
                if (!file.exists()) {
                    System.out.println("文件不存在");
                }

                // With append false, any existing content is replaced.
                fos = new FileOutputStream(file, append);
                fos.write(data);
                fos.flush();
                fos.close();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The finally block closes the stream again, so it is also released when the write
                // throws.
                if (ObjectUtils.isNotNull(fos)) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return false;
    }

    public static boolean deleteFile(File file) {
        boolean success = false;
        if (!ObjectUtils.isNull(file) && file.exists() && !file.isDirectory()) {
            success = file.delete();
        }
        return success;
    }

    public static boolean deleteDirectory(File file) {
        boolean success = false;
        if (!ObjectUtils.isNull(file) && file.exists() && file.isDirectory()) {
            // File.delete removes only empty directories, so a directory with contents gives
            // false.
            success = file.delete();
        }
        return success;
    }

    /**
     * 读取原始字节内容
     */
    public static byte[] readFile(File file) throws IOException {
        byte[] fileData = null;
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(file);
            // The array length comes from available(), and one read call fills it.
            fileData = new byte[stream.available()];
            stream.read(fileData);
            stream.close();
        } catch (FileNotFoundException e) {
            throw new IOException();
        } catch (IOException e) {
            throw new IOException();
        } finally {
            if (ObjectUtils.isNotNull(stream)) {
                stream.close();
            }
        }
        return fileData;
    }
}
