// Replacement of the OPC Foundation Java stack.
package org.opcfoundation.ua.core;

import org.opcfoundation.ua.builtintypes.UnsignedInteger;

public class Attributes {

    public static final UnsignedInteger Value = new UnsignedInteger(13);
}
