package com.ge.dspmicro.machineadapter.opcua.impl;

import com.ge.dspmicro.machineadapter.opcua.impl.util.Messages;
import com.ge.dspmicro.machinegateway.types.PDataNode;
import com.ge.dspmicro.machinegateway.types.PDataValue;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.opcfoundation.ua.builtintypes.NodeId;
import org.opcfoundation.ua.builtintypes.UnsignedInteger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A gateway data node that carries its OPC UA ID string, the NodeId parsed from it, and the last
 * value cached for it.
 */
public class OPCUADataNode extends PDataNode {

    // Matches strings of the form ns=X;i=Y
    private static final String NUMERIC_NODEID_PATTERN = "^ns=([0-9]*);i=([0-9]*)"; //$NON-NLS-1$
    // Matches strings of the form ns=X;s=Y as well as "ns=X;g=Y" and "ns=X;b=Y"
    private static final String NODEID_PATTERN = "^ns=([0-9]*);[bgis]=(.*)"; //$NON-NLS-1$
    // Matches strings of the form X:Y
    private static final String STRINGID_PATTERN = "^([0-9]*):(.*)"; //$NON-NLS-1$	

    private String clientNodeId;

    private NodeId serverNodeId;

    private PDataValue cache;

    static Logger _logger = LoggerFactory.getLogger(OPCUADataNode.class);

    public OPCUADataNode(UUID machineAdapterId, String name) {
        super(machineAdapterId, name);
    }

    /**
     * The OPC UA ID and server NodeId are left null here.
     */
    public OPCUADataNode(UUID machineAdapterId, PDataNode node) {
        super(machineAdapterId, node.getName(), node.getNodeId());
        super.setDescription(node.getDescription());
        super.setEngineeringUnit(node.getEngineeringUnit());
    }

    public OPCUADataNode(UUID machineAdapterId, String name, String clientNodeId) {
        super(machineAdapterId, name);
        this.clientNodeId = clientNodeId;
        // An unparsable ID leaves serverNodeId null and logs an error.
        this.serverNodeId = createNodeId(clientNodeId);
    }

    public String getOpcUaNodeId() {
        return clientNodeId;
    }

    /**
     * This does not re-parse, so serverNodeId keeps its earlier value.
     */
    public void setOpcUaNodeId(String opcUaStringId) {
        this.clientNodeId = opcUaStringId;
    }

    public NodeId getServerNodeId() {
        return serverNodeId;
    }

    public void setServerNodeId(NodeId serverNodeId) {
        this.serverNodeId = serverNodeId;
    }

    /**
     * Tries to parse a string ID and construct a NodeId from it
     */
    public static NodeId createNodeId(String stringId) {

        NodeId nodeId = null;
        int nsIndex = -1;

        // ---- Try to parse the Node ID and return a new Identifier ----
        if (stringId != null) {

            String id = stringId.trim();

            // Try StringID pattern
            Pattern idPattern = Pattern.compile(STRINGID_PATTERN);
            Matcher match = idPattern.matcher(id);

            if (match.find()) {

                try {
                    // An empty namespace such as ":abc", or one beyond the int range, throws here
                    // and leaves nodeId null.
                    nsIndex = Integer.parseInt(match.group(1));
                    nodeId = new NodeId(nsIndex, match.group(2));
                } catch (Exception exp) {
                    //don't do anything if parsing fails.
                }

            } else {

                // Try standard NodeID pattern
                idPattern = Pattern.compile(NODEID_PATTERN);
                match = idPattern.matcher(id);
                if (match.find()) {
                    try {
                        // NODEID_PATTERN only gates this call. parseNodeId does the actual
                        // parsing.
                        nodeId = NodeId.parseNodeId(id);
                    } catch (NumberFormatException exp) { //try to parse NodeId as an unsigned numeric identifier
                        try {

                            // Try Numeric NodeID pattern
                            idPattern = Pattern.compile(NUMERIC_NODEID_PATTERN);
                            // Only the i= form has a fallback. A NumberFormatException for the s=,
                            // g= or b= forms leaves nodeId null.
                            match = idPattern.matcher(id);
                            if (match.find()) {

                                nsIndex = Integer.parseInt(match.group(1));
                                // Parsed as a long so the identifier becomes an UnsignedInteger.
                                nodeId = new NodeId(nsIndex, new UnsignedInteger(Long.parseLong(match.group(2))));
                            }

                        } catch (Exception exp2) {
                            //don't do anything if parsing fails.
                        }

                    } catch (Exception exp1) {
                        //don't do anything if parsing fails.
                    }
                }

            }
        }

        if (nodeId == null) {
            _logger.error(Messages.getString("OPCUADataNode.invalid_node_id", stringId)); //$NON-NLS-1$
        }

        return nodeId;
    }

    /**
     * Keeps only the latest value. Each call overwrites the previous one.
     */
    public void cacheValue(PDataValue data) {
        this.cache = data;
    }

    public PDataValue getCached() {
        return cache;
    }

}
