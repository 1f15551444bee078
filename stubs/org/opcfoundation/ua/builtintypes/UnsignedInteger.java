// Replacement of the OPC Foundation Java stack.
package org.opcfoundation.ua.builtintypes;

import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;

public class UnsignedInteger {

    private final UInteger value;

    public UnsignedInteger(long value) {
        this.value = UInteger.valueOf(value);
    }

    /**
     * A bridge to Milo's UInteger, which the OPC Foundation class lacks.
     */
    public UInteger toMilo() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof UnsignedInteger && value.equals(((UnsignedInteger) obj).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
