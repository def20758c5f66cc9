/*
 * Reads a whole file into a byte array, and deletes files or directory trees while logging each
 * deletion through log4j. The String overloads wrap the path in a File and act only when it
 * exists. emptyDirectory removes a directory's children through the recursive delete but keeps the
 * directory itself. delete works depth-first and removes a directory only once it has been
 * emptied.
 */
package com.jalrolix.eafs.util;

import java.io.File;
import java.io.FileInputStream;

import org.apache.log4j.Logger;

public class FileUtil {

    private static Logger logger = Logger.getLogger(FileUtil.class);

    public static byte[] fileToBytes(String realPath) throws Throwable {
        File file = new File(realPath);
        // The buffer is sized from the file's length when the method is called, and a single read
        // fills it. The stream is closed in the finally block even if the read throws.
        byte[] bFile = new byte[(int) file.length()];
        FileInputStream fileInputStream = new FileInputStream(file);
        try {
            fileInputStream.read(bFile);
        } finally {
            fileInputStream.close();
        }

        return bFile;
    }

    public static void delete(String realPath) throws Throwable {
        File file = new File(realPath);
        if (file.exists()) {
            delete(file);
        }
    }

    public static void emptyDirectory(String realPath) throws Throwable {
        File file = new File(realPath);
        if (file.exists()) {
            emptyDirectory(file);
        }
    }

    /**
     * Deletes everything inside the given directory but keeps the directory itself.
     */
    public static void emptyDirectory(File file) throws Throwable {
        // A path that is not a directory is left untouched.
        if (file.isDirectory()) {
            String files[] = file.list();
            for (String temp : files) {
                File fileDelete = new File(file, temp);
                delete(fileDelete);
            }
        }
    }

    /**
     * Deletes a file, or a directory together with its contents, logging the result.
     */
    public static void delete(File file) throws Throwable {
        StringBuilder log = new StringBuilder();
        log.append("Deleting file: path=");
        log.append(file.getAbsolutePath());
        log.append(", exists= ");
        log.append(file.exists());
        // The log line ends with delete's boolean result, for example "deleted= true".
        log.append(", deleted= ");

        if (file.isDirectory()) {
            if (file.list().length == 0) {
                log.append(file.delete());
                logger.info(log.toString());
            } else {
                String files[] = file.list();
                for (String temp : files) {
                    File fileDelete = new File(file, temp);
                    delete(fileDelete);
                }
                // The directory itself is deleted and logged only if the recursion left it empty.
                if (file.list().length == 0) {
                    log.append(file.delete());
                    logger.info(log.toString());
                }
            }
        } else {
            log.append(file.delete());
            logger.info(log.toString());
        }
    }

}
