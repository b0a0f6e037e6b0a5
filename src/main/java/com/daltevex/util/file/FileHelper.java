package com.daltevex.util.file;

/**
 * File name helpers.
 */
public class FileHelper {
    /**
     * @param name A file name
     * @return The name without its last extension: "a.b.sql" gives "a.b", "noext" stays "noext".
     */
    public static String removeSuffix(String name) {
        final int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }
}
