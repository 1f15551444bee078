// Replacement of the OPC Foundation Java stack.
package org.opcfoundation.ua.builtintypes;

public class ExtensionObject {
}
