/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package com.meldaria.util;

import java.sql.Clob;
import java.sql.ResultSet;
import java.util.Collection;
import org.apache.commons.fileupload.FileItem;

public class StringUtils {
    public static String getEmptyAsNull(String p0) {
        throw new UnsupportedOperationException();
    }
    public static Object getEmptyAsNull(Object p0) {
        throw new UnsupportedOperationException();
    }
    public static String getNullAsEmpty(Object p0) {
        throw new UnsupportedOperationException();
    }
    public static boolean isEmpty(String p0) {
        throw new UnsupportedOperationException();
    }
    public static boolean isNotEmpty(String p0) {
        throw new UnsupportedOperationException();
    }
    public static boolean toBoolean(String p0) {
        throw new UnsupportedOperationException();
    }
    public static void replaceString(String p0, String p1, StringBuffer p2) {
        throw new UnsupportedOperationException();
    }
    public static String clobAsString(Clob p0) {
        throw new UnsupportedOperationException();
    }
    public static String getClobFromStream(ResultSet p0, String p1) {
        throw new UnsupportedOperationException();
    }
    public static String getNameFile(FileItem p0) {
        throw new UnsupportedOperationException();
    }
    public static String loadStringFromResource(Class<?> p0, String p1) {
        throw new UnsupportedOperationException();
    }
    public static String toHexString(byte[] p0) {
        throw new UnsupportedOperationException();
    }
    public static String limitSize(String p0, int p1) {
        throw new UnsupportedOperationException();
    }
    public static Collection<String> commaSeparetedToCollection(String p0) {
        throw new UnsupportedOperationException();
    }
}
