/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package com.meldaria.util;

import java.sql.Timestamp;

public class TimeUtils {
    public static Timestamp getNow() {
        throw new UnsupportedOperationException();
    }
    public static Timestamp buildTimestamp(String p0) {
        throw new UnsupportedOperationException();
    }
    public static String formataDDMMYYYYHHMMSS(Object p0) {
        throw new UnsupportedOperationException();
    }
    public static String formataDDMMYYYY(Object p0) {
        throw new UnsupportedOperationException();
    }
    public static String formataDDMMYY(Object p0) {
        throw new UnsupportedOperationException();
    }
    public static long add(long p0, int p1, int p2) {
        throw new UnsupportedOperationException();
    }
}
