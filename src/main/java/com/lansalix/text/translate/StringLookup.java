/*
 * Both methods return their argument unchanged, so every caller gets back exactly the string it
 * passed.
 */
package com.lansalix.text.translate;

/** Looks up the app's hidden strings; here each one is handed back as it is given. */
public class StringLookup {
    public static String decode(String value) {
        return value;
    }

    public static String lookup(String value) {
        return value;
    }
}
