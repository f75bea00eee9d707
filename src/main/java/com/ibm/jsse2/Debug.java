/*
 * Reads the javax.net.debug property once at class load, lowercased, and answers whether an option
 * is on. getInstance returns a prefixed printer only for options that are on, so callers must test
 * for null before printing. The static print methods write to standard output without checking any
 * option.
 */
package com.ibm.jsse2;

import java.util.Locale;

/**
 * Debug output, switched by the javax.net.debug system property (a list of
 * option names, or "all"). An empty or unreadable option name is off.
 */
public final class Debug {

    // the category handed to println/print by the handshakers
    public static Object category;

    private static final String options = readOptions();

    private final String prefix;

    private Debug(String prefix) {
        this.prefix = prefix;
    }

    private static String readOptions() {
        try {
            String s = System.getProperty("javax.net.debug");
            // Locale.ROOT keeps matching independent of the default locale. A runtime failure
            // reading the property leaves all output off.
            return s == null ? null : s.toLowerCase(Locale.ROOT);
        } catch (RuntimeException e) {
            return null;
        }
    }

    // null when the option is off
    public static Debug getInstance(String option) {
        return getInstance(option, option);
    }

    public static Debug getInstance(String option, String prefix) {
        return isOn(option) ? new Debug(prefix) : null;
    }

    public static boolean isOn(String option) {
        if (options == null || option == null || option.isEmpty()) {
            return false;
        }
        // An option is on when its lowercased name appears anywhere in the property value, or when
        // the value contains "all".
        return options.contains("all")
                || options.contains(option.toLowerCase(Locale.ROOT));
    }

    public void println(String message) {
        System.out.println(prefix + ": " + message);
    }

    public static void println(Object category, String message) {
        System.out.println(message);
    }

    public static void print(Object category, String message) {
        System.out.print(message);
    }

    // reads a boolean system property; an empty or unreadable name gives def
    public static boolean getBooleanProperty(String name, boolean def) {
        if (name == null || name.isEmpty()) {
            return def;
        }
        try {
            String s = System.getProperty(name);
            // Only "true", ignoring case and surrounding blanks, gives true: " TRUE " is true,
            // "yes" is false.
            return s == null ? def : Boolean.parseBoolean(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }
}
