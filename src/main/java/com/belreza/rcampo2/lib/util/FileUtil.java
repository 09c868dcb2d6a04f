package com.belreza.rcampo2.lib.util;

import java.io.File;
import java.io.IOException;

/**
 * Static file helpers that take null files or paths without throwing.
 */
public class FileUtil
{
    /**
     * A null or blank path gives null; any other path gives its File, existing or not.
     */
    public static File toFile(String path)
    {
        if(path==null || path.trim().isEmpty()) return null;
        return new File(path);
    }

    /**
     * True only for an existing regular file; null gives false.
     */
    public static boolean isFile(File file)
    {
        return file!=null && file.isFile();
    }

    public static boolean exists(File file)
    {
        return file!=null && file.exists();
    }

    /**
     * Deletes a file or an empty folder. True when nothing is left at the path, also when it never
     * existed; null gives false.
     */
    public static boolean delete(File file)
    {
        if(file==null) return false;
        if(!file.exists()) return true;
        return file.delete();
    }

    /**
     * Replaces whatever is at the path with a new empty file. Returns null when the path is empty
     * or the file cannot be created (for example when its folder does not exist).
     */
    public static File deleteAndCreate(String path)
    {
        File file = toFile(path);
        if(file==null) return null;
        if(file.isDirectory()) deleteDirectory(file);
        else delete(file);
        try {
            return file.createNewFile() ? file : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Creates the folder and its missing parents. True when the folder exists afterwards.
     */
    public static boolean createDirectory(String path)
    {
        File dir = toFile(path);
        if(dir==null) return false;
        if(dir.isDirectory()) return true;
        return dir.mkdirs() || dir.isDirectory();
    }

    /**
     * Deletes a folder with everything inside it, or a single file. True when nothing is left.
     */
    public static boolean deleteDirectory(File dir)
    {
        if(dir==null) return false;
        File[] filhos = dir.isDirectory() ? dir.listFiles() : null;
        if(filhos!=null){
            for(File f : filhos){
                deleteDirectory(f);
            }
        }
        return delete(dir);
    }

    /**
     * True when both point to the same path, compared in canonical form (so "a/../b" equals "b").
     * Two nulls are equal; one null is not.
     */
    public static boolean equalPath(File a, File b)
    {
        if(a==null || b==null) return a==b;
        try {
            return a.getCanonicalPath().equals(b.getCanonicalPath());
        } catch (IOException e) {
            return a.getAbsolutePath().equals(b.getAbsolutePath());
        }
    }
}
