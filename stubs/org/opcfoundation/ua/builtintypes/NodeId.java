// Replacement of the OPC Foundation Java stack.
package org.opcfoundation.ua.builtintypes;

public class NodeId {

    private final org.eclipse.milo.opcua.stack.core.types.builtin.NodeId value;

    /**
     * Only string and UnsignedInteger identifiers can be built here; the stack's NodeId also takes
     * int, UUID and byte array identifiers.
     */
    public NodeId(int namespaceIndex, String value) {
        this(new org.eclipse.milo.opcua.stack.core.types.builtin.NodeId(namespaceIndex, value));
    }

    public NodeId(int namespaceIndex, UnsignedInteger value) {
        this(new org.eclipse.milo.opcua.stack.core.types.builtin.NodeId(namespaceIndex, value.toMilo()));
    }

    private NodeId(org.eclipse.milo.opcua.stack.core.types.builtin.NodeId value) {
        this.value = value;
    }

    public static NodeId parseNodeId(String nodeIdRef) {
        return new NodeId(org.eclipse.milo.opcua.stack.core.types.builtin.NodeId.parse(nodeIdRef));
    }

    public org.eclipse.milo.opcua.stack.core.types.builtin.NodeId toMilo() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof NodeId && value.equals(((NodeId) obj).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value.toParseableString();
    }
}
