/*
 * Static text lookup from one resource bundle, loaded once when the class initialises; the varargs
 * form fills {0}-style placeholders through MessageFormat, and a missing key throws
 * MissingResourceException.
 */
package com.ge.dspmicro.machineadapter.opcua.impl.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class Messages {

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
            .getBundle("com.ge.dspmicro.machineadapter.opcua.impl.util.messages"); //$NON-NLS-1$

    private Messages() {
    }

    public static String getString(String key) {
        return RESOURCE_BUNDLE.getString(key);
    }

    public static String getString(String key, Object... args) {
        return MessageFormat.format(RESOURCE_BUNDLE.getString(key), args);
    }
}
