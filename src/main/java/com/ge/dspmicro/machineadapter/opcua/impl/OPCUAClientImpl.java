/*
 * Wraps an OPC UA client that reads and writes values for a set of registered data nodes. Each
 * node's string ID is parsed once into a NodeId and kept in a map, and reads and writes look up
 * that map. The client object is created on the first connect() and then reused. Security mode,
 * certificate, key, validator, credentials and session name are only copied into the client by
 * connect() while it is disconnected, so they must be set before connecting. Reads return null and
 * writes return false when the node is unregistered, the client is disconnected or the call fails.
 */
package com.ge.dspmicro.machineadapter.opcua.impl;

import com.ge.dspmicro.machineadapter.opcua.impl.config.OPCUAClientConfig;
import com.ge.dspmicro.machineadapter.opcua.impl.util.Messages;
import com.ge.dspmicro.machinegateway.types.PEnvelope;
import com.prosysopc.ua.ApplicationIdentity;
import com.prosysopc.ua.ServiceException;
import com.prosysopc.ua.SessionActivationException;
import com.prosysopc.ua.StatusException;
import com.prosysopc.ua.UserIdentity;
import com.prosysopc.ua.client.UaClient;

import java.net.URISyntaxException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.opcfoundation.ua.builtintypes.DataValue;
import org.opcfoundation.ua.builtintypes.LocalizedText;
import org.opcfoundation.ua.builtintypes.NodeId;
import org.opcfoundation.ua.builtintypes.UnsignedInteger;
import org.opcfoundation.ua.builtintypes.Variant;
import org.opcfoundation.ua.core.ApplicationDescription;
import org.opcfoundation.ua.transport.security.Cert;
import org.opcfoundation.ua.transport.security.PrivKey;
import org.opcfoundation.ua.transport.security.SecurityMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OPCUAClientImpl {

    public static final String SERVICE_PID = "com.ge.dspmicro.machineadapter.opcua.client";

    private OPCUAClientConfig adapterConfig;
    private UaClient opcUaClient;
    private X509Certificate certificate;
    private PrivateKey privateKey;
    private static Logger _logger = LoggerFactory.getLogger(OPCUAClientImpl.class);

    /**
     * Keyed by the node's string ID as returned by getOpcUaNodeId(). ConcurrentHashMap accepts no
     * null values, which is why addDataNode stores only IDs that parsed.
     */
    private Map<String, NodeId> nodeIdsMap = new ConcurrentHashMap<>();

    /**
     * When this is null, initClient sets no security mode, so the client keeps its own setting.
     */
    private SecurityMode securityMode;

    private OPCUACertificateValidator certValidator;

    private UserIdentity userIdentity;
    
    private String sessionName;


    /**
     * A null list is ignored. Each element goes through addDataNode, so null elements and IDs that
     * fail to parse are skipped without stopping the loop.
     */
    public void addAllDataNodes(List<OPCUADataNode> dataNodeList) {
        if (dataNodeList == null) {
            return;
        }

        for (OPCUADataNode node : dataNodeList) {
            addDataNode(node);
        }
    }

    public void addDataNode(OPCUADataNode node) {
        if (node == null) {
            return;
        }

        // createNodeId returns null when parsing fails. For example, "2:Temperature" gives
        // namespace 2 with the string identifier "Temperature". A repeated ID replaces the earlier
        // map entry.
        NodeId newNode = OPCUADataNode.createNodeId(node.getOpcUaNodeId());
        if (newNode != null) {
            nodeIdsMap.put(node.getOpcUaNodeId(), newNode);
        }

    }

    public void removeDataNode(OPCUADataNode node) {
        nodeIdsMap.remove(node.getOpcUaNodeId());
    }

    public void removeAllDataNodes() {
        nodeIdsMap.clear();
    }

    public OPCUAClientConfig getAdapterConfig() {
        return adapterConfig;
    }

    public void setAdapterConfig(OPCUAClientConfig config) {
        this.adapterConfig = config;
    }

    public void setSecurityMode(SecurityMode mode) {
        this.securityMode = mode;
    }

    public void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public UaClient getOpcUaClient() {
        return opcUaClient;
    }

    public void setOpcUaClient(UaClient opcUaClient) {
        this.opcUaClient = opcUaClient;
    }

    /**
     * Returns false until a client exists, whether it was created by connect() or passed to
     * setOpcUaClient.
     */
    public boolean isConnected() {
        if (opcUaClient != null) {
            return opcUaClient.isConnected();
        }
        return false;
    }

    /**
     * If the client is already connected, nothing is reconfigured. Changed settings take effect
     * only after disconnect() and a new connect().
     */
    public void connect() throws OPCUAException {
        if (adapterConfig == null) {
            throw new OPCUAException(Messages.getString("OPCUAClientImpl.null_config")); //$NON-NLS-1$
        }

        if (opcUaClient == null) {
            try {
                opcUaClient = new UaClient(adapterConfig.getServerUri());
            } catch (URISyntaxException ex) {
                throw new OPCUAException(Messages.getString("OPCUAClientImpl.error_init_client"), ex); //$NON-NLS-1$
            }
        }

        if (!opcUaClient.isConnected()) {
			
            try {
                // Runs before connect() so that the URI, session name, security and user identity
                // are in place when the session opens. A missing certificate or key reaches the
                // caller as an IllegalStateException rather than an OPCUAException.
                initClient();
				
                opcUaClient.connect();

                if (_logger.isDebugEnabled()) {
                    _logger.debug("Connected to OPC UA Server: " + opcUaClient.getUri()); //$NON-NLS-1$
                }
            } catch (ServiceException e) {
                throw new OPCUAException(Messages.getString("OPCUAClientImpl.error_connecting"), e); //$NON-NLS-1$
            }
        }
    }

    /**
     * Does nothing when no client exists or it is not connected. The client object is kept, so a
     * later connect() reuses it.
     */
    public void disconnect() {
        if (opcUaClient != null && opcUaClient.isConnected()) {

            opcUaClient.disconnect();
            if (_logger.isDebugEnabled()) {
                _logger.debug("Disconnected from OPC UA Server: " + adapterConfig.getServerUri()); //$NON-NLS-1$
            }
        }
    }

    public UaClient getUaClient() {
        return opcUaClient;
    }

    /**
     * Resolves the node through the registered map, not through the node's own serverNodeId. It
     * returns null for an unregistered node, a disconnected client or a failed read, which is
     * logged only at debug level, so callers cannot tell these cases apart.
     */
    public DataValue readDataValue(OPCUADataNode node) {

        NodeId id = nodeIdsMap.get(node.getOpcUaNodeId());
        if (id == null || !isConnected()) {
            return null;
        }

        DataValue result = null;
        try {
            result = opcUaClient.readValue(id);
        } catch (ServiceException | StatusException e) {
            _logger.debug(Messages.getString("OPCUAClientImpl.error_reading_node", node.getOpcUaNodeId()), e); //$NON-NLS-1$
        }

        return result;

    }

    /**
     * Checks that the node is registered before checking the connection, and logs a warning for
     * each failed check. Service, status and argument errors are logged and turned into false.
     */
    public boolean writeDataValue(OPCUADataNode node, PEnvelope value) {

        NodeId nodeId = nodeIdsMap.get(node.getOpcUaNodeId());
        if (nodeId == null) {
            _logger.warn(Messages.getString("OPCUAClientImpl.node_not_found", node.getOpcUaNodeId())); //$NON-NLS-1$
            return false;
        }

        if (!isConnected()) {
            _logger.warn(Messages.getString("OPCUAClientImpl.not_connected_warning")); //$NON-NLS-1$
            return false;
        }

        boolean result = false;
        try {
            Variant val = toVariant(value);
            result = opcUaClient.writeValue(nodeId, val);
        } catch (ServiceException | StatusException | IllegalArgumentException e) {
            _logger.error(Messages.getString("OPCUAClientImpl.error_writing_node"), e); //$NON-NLS-1$
        }

        return result;

    }

    private void initClient() {

        try {
            opcUaClient.setUri(adapterConfig.getServerUri());
            opcUaClient.setSessionName(sessionName);
            // Any mode other than null or NONE needs both a certificate and a private key.
            if (securityMode != null && securityMode != SecurityMode.NONE) {

                if (certificate == null || privateKey == null) {
                    throw new IllegalStateException(Messages.getString("OPCUAClientImpl.security_not_set")); //$NON-NLS-1$
                }
                initSecurity();

            } else if (securityMode == SecurityMode.NONE) {
                opcUaClient.setSecurityMode(SecurityMode.NONE);
            }

            if (null != userIdentity) {
                opcUaClient.setUserIdentity(userIdentity);
            }

        } catch (CertificateEncodingException | SessionActivationException | URISyntaxException ex) {
            throw new OPCUAException(Messages.getString("OPCUAClientImpl.error_init_client"), ex); //$NON-NLS-1$
        }
    }

    private void initSecurity() throws CertificateEncodingException {

        ApplicationDescription appDesc = new ApplicationDescription();
        appDesc.setApplicationName(new LocalizedText(adapterConfig.getAppName()));
        appDesc.setApplicationUri(adapterConfig.getAppUri());
        appDesc.setProductUri(adapterConfig.getProductUri());

        // The cast requires an RSA key; any other PrivateKey type raises a ClassCastException
        // here.
        ApplicationIdentity appId = new ApplicationIdentity(new Cert(certificate), new PrivKey((RSAPrivateKey) privateKey));
        appId.setApplicationDescription(appDesc);
        opcUaClient.setApplicationIdentity(appId);

        opcUaClient.setSecurityMode(securityMode);
        
        opcUaClient.setCertificateValidator(certValidator);
    }    

    /**
     * Only Number, Boolean and String values are converted; a null envelope or any other type
     * gives null. A Long is wrapped as an UnsignedInteger, so an envelope holding 42L is sent as
     * UnsignedInteger 42. Integer, Double, Boolean and String values go into the Variant
     * unchanged.
     */
    public Variant toVariant(PEnvelope envelope) {

        if (envelope == null) {
            return null;
        }

        Variant result = null;
        Object value = envelope.getValue();

        if (value instanceof Number || value instanceof Boolean || value instanceof String) {

            //special case for Long values
            if (value instanceof Long) {
            	value = new UnsignedInteger((Long) value);
            }
            
            result = new Variant(value);
        }

        return result;
    }

    public void setCertificateValidator(OPCUACertificateValidator opcuaCertificateValidator) {
        
        this.certValidator = opcuaCertificateValidator;
    }

    /**
     * The char array is copied into a String for UserIdentity. initClient applies the identity to
     * the client on the next connect.
     */
    public void setServerCredentials(String serverUserName, char[] pass) {
       
        this.userIdentity = new UserIdentity(serverUserName, new String(pass));
    }

    /**
     * Applied to the client by initClient on the next connect while the client is disconnected.
     */
    public void setServerSessionName(String ssnName) {
        
        this.sessionName = ssnName;
    }
}
