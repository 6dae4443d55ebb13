/*
 * Pure checks that match build fields against fixed values for three boards. Every given field
 * must match after trimming, compared case-insensitively.
 */
package com.example.yfclockwatchdog;

final class BoardFingerprint {
    private BoardFingerprint() {
    }

    static boolean isTanixW2(String model, String manufacturer, String board) {
        return equalsValue("w2", model)
                && equalsValue("google", manufacturer)
                && equalsValue("ap201", board);
    }

    static boolean isMarconi75(String model, String board) {
        return equalsValue("marconi", model) && equalsValue("marconi", board);
    }

    static boolean isRealTop43(String model, String manufacturer, String board) {
        return equalsValue("rt352f_jl", model)
                && equalsValue("hisilicon", manufacturer)
                && equalsValue("bigfish", board);
    }

    /**
     * A null actual becomes empty, so it never equals the non-empty expected values used here. For
     * example, " Marconi " matches "marconi".
     */
    private static boolean equalsValue(String expected, String actual) {
        return expected.equalsIgnoreCase(actual == null ? "" : actual.trim());
    }
}
