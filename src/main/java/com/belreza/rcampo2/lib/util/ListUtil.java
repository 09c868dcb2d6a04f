/*
 * Null-tolerant helpers for lists, maps and arrays: emptiness and size checks that treat null as
 * empty, an int membership test, and implode overloads that join elements into one string with a
 * delimiter.
 */
package com.belreza.rcampo2.lib.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ListUtil
{
    public static boolean isEmpty(List list)
    {
        return !(list!=null && list.size()>0);
    }
    public static boolean have(HashMap hash)
    {
        return hash!=null && hash.size()>0;
    }
    public static boolean have(List l)
    {
        return l!=null && l.size()>0;
    }
    public static int size(Object[] list)
    {
        return list!=null ? list.length : 0;
    }
    public static int size(List list)
    {
        return list!=null ? list.size() : 0;
    }
    /**
     * Linear scan; a null or empty hayStack gives false.
     */
    public static boolean in(int needle, int...hayStack)
    {
        if(hayStack==null || hayStack.length<=0) return false;

        for(int n : hayStack){
            if(needle==n) return true;
        }
        return false;
    }

    public static String implode(String delimiter , int[] arr)
    {
        String implode="";
        if(arr==null || arr.length<=0) return implode;

        for(int i=0; i<arr.length; i++){
            // The delimiter goes between elements only when TextUtil.have accepts it, so {1,2,3}
            // with "," gives "1,2,3".
            if(i>0 && TextUtil.have(delimiter)) implode = implode + delimiter;
            implode = implode + String.valueOf(arr[i]);
        }
        return implode;
    }
    public static String implode(String delimiter , String[] arr)
    {
        String implode="";
        if(arr==null || arr.length<=0) return implode;

        boolean added=false;
        for(int i=0; i<arr.length; i++){
            // Null entries are skipped with no delimiter, but empty strings count as added:
            // {"a",null,"b"} gives "a,b", while {"","b"} gives ",b".
            if(arr[i]==null) continue;
            if(added && delimiter!=null && !delimiter.isEmpty()) implode = implode + delimiter;
            implode = implode + arr[i];
            added=true;
        }
        return implode;
    }
    /**
     * The compiler picks this overload for arguments typed as ArrayList; it behaves the same as
     * the List version below.
     */
    public static String implode(String delimiter , ArrayList list)
    {
        String implode="";
        if(list==null || list.size()==0) return implode;

        for(int i=0; i<list.size(); i++){
            String str = null;

            // Verifica se é nulo
            if(list.get(i)!=null) str = String.valueOf(list.get(i));

            // Se vazio, continua
            if(str==null || str.isEmpty()) continue;

            // Coloca o delimitador	e faz o processo
            if(implode!=null && !implode.isEmpty() && delimiter!=null && !delimiter.isEmpty()) implode += delimiter;
            implode += str;
        }
        return implode;
    }
    public static String implode(String delimiter , List list)
    {
        String implode="";
        if(list==null || list.size()==0) return implode;

        // Nulls and values whose String.valueOf is empty are skipped, and a delimiter is added
        // only once something has been joined, so ["a","","b"] with "," gives "a,b".
        for(int i=0; i<list.size(); i++){
            String str = null;

            // Verifica se é nulo
            if(list.get(i)!=null) str = String.valueOf(list.get(i));

            // Se vazio, continua
            if(str==null || str.isEmpty()) continue;

            // Coloca o delimitador	e faz o processo
            if(implode!=null && !implode.isEmpty() && delimiter!=null && !delimiter.isEmpty()) implode += delimiter;
            implode += str;
        }
        return implode;
    }
}
