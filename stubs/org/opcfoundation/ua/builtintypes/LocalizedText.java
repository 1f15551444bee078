// Replacement of the OPC Foundation Java stack.
package org.opcfoundation.ua.builtintypes;

public class LocalizedText {

    private final String text;

    public LocalizedText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
