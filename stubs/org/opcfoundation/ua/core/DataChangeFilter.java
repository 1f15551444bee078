// Replacement of the OPC Foundation Java stack.
package org.opcfoundation.ua.core;

import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.enumerated.DataChangeTrigger;

public class DataChangeFilter {

    private final org.eclipse.milo.opcua.stack.core.types.structured.DataChangeFilter value;

    /**
     * Takes plain numbers where the stack's constructor takes a DataChangeTrigger and an
     * UnsignedInteger.
     */
    public DataChangeFilter(int trigger, int deadbandType, double deadbandValue) {
        value = new org.eclipse.milo.opcua.stack.core.types.structured.DataChangeFilter(
                DataChangeTrigger.from(trigger), UInteger.valueOf(deadbandType), deadbandValue);
    }

    public org.eclipse.milo.opcua.stack.core.types.structured.DataChangeFilter toMilo() {
        return value;
    }
}
