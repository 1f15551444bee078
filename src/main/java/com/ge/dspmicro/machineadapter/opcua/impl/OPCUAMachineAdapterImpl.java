/*
 * Builds, from an XML configuration file, a connected OPC UA client and the gateway's view of it:
 * data nodes keyed by their UUIDs, and subscriptions built over those nodes. activate reads the
 * file with JAXB, sets security, keys, credentials and session name on the one shared client, and
 * connects. Only then does it registers nodes and builds subscriptions. readData, writeData and
 * every subscription go through that client. deactivate stops started subscriptions before
 * disconnecting. Only activate fills the two maps, so the other methods find nothing until it has
 * run.
 */
package com.ge.dspmicro.machineadapter.opcua.impl;

import com.ge.dspmicro.machineadapter.opcua.impl.config.OPCUAClientConfig;
import com.ge.dspmicro.machineadapter.opcua.impl.config.OPCUADataChangeFilterConfig;
import com.ge.dspmicro.machineadapter.opcua.impl.config.OPCUADataNodeConfig;
import com.ge.dspmicro.machineadapter.opcua.impl.config.OPCUASubscriptionConfig;
import com.ge.dspmicro.machineadapter.opcua.impl.config.OPCUASubscriptionConfig.PatternType;
import com.ge.dspmicro.machineadapter.opcua.impl.config.OPCUASubscriptionDataNodeConfig;
import com.ge.dspmicro.machineadapter.opcua.impl.util.Messages;
import com.ge.dspmicro.machinegateway.api.adapter.DataSubscriptionState;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscription;
import com.ge.dspmicro.machinegateway.api.adapter.IMachineAdapter;
import com.ge.dspmicro.machinegateway.types.PDataNode;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.machinegateway.types.PEnvelope;
import com.prosysopc.ua.ServiceException;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.opcfoundation.ua.builtintypes.DataValue;
import org.opcfoundation.ua.core.DataChangeFilter;
import org.opcfoundation.ua.transport.security.SecurityMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OPCUAMachineAdapterImpl implements IMachineAdapter {

    private static Logger _logger = LoggerFactory.getLogger(OPCUAMachineAdapterImpl.class);

    /**
     * Adapter id handed to every OPCUADataNode as activate creates it.
     */
    private UUID id = UUID.randomUUID();
    private OPCUAClientImpl opcUaClient = new OPCUAClientImpl();
    /**
     * LinkedHashMap keeps configuration order, so getNodes and getSubscriptions list entries in
     * the order the file declares them.
     */
    private Map<UUID, OPCUADataNode> dataNodes = new LinkedHashMap<>();
    private Map<UUID, OPCUASubscription> subscriptions = new LinkedHashMap<>();

    /**
     * Must run before any read, write or subscription call. Parse, key store and connection errors
     * propagate. Because connect comes before the maps are filled, a failed connection leaves no
     * nodes or subscriptions behind.
     */
    public void activate(String configFile) throws JAXBException, IOException, GeneralSecurityException {
        OPCUAClientConfig config = (OPCUAClientConfig) JAXBContext.newInstance(OPCUAClientConfig.class)
                .createUnmarshaller().unmarshal(new File(configFile));
        opcUaClient.setAdapterConfig(config);

        // A missing SecurityMode element falls back to NONE. Otherwise the element's text is
        // looked up by name, e.g. BASIC256SHA256_SIGN_ENCRYPT.
        opcUaClient.setSecurityMode(config.getSecurityMode() == null ? SecurityMode.NONE : SecurityMode.valueOf(config.getSecurityMode()));
        KeyStore keyStore = null;
        if (config.getKeyStore() != null) {
            char[] password = config.getKeyStorePassword().toCharArray();
            // getInstance(File, char[]) detects the store type from the file's contents and loads
            // it with the given password.
            keyStore = KeyStore.getInstance(new File(config.getKeyStore()), password);
            // The first alias the store enumerates supplies the client's own certificate and
            // private key, both read with the one store password. The same store also serves as
            // the trust list for server certificates.
            String alias = keyStore.aliases().nextElement();
            opcUaClient.setCertificate((X509Certificate) keyStore.getCertificate(alias));
            opcUaClient.setPrivateKey((PrivateKey) keyStore.getKey(alias, password));
        }
        // Installed even without a key store; the validator then rejects every server certificate.
        opcUaClient.setCertificateValidator(new OPCUACertificateValidator(keyStore));
        // A Password element is required whenever UserName is set.
        if (config.getUserName() != null) {
            opcUaClient.setServerCredentials(config.getUserName(), config.getPassword().toCharArray());
        }
        opcUaClient.setServerSessionName(config.getSessionName());
        opcUaClient.connect();

        // Subscriptions name their nodes rather than giving UUIDs, so this map resolves names; a
        // name declared twice resolves to the later node.
        Map<String, OPCUADataNode> nodesByName = new HashMap<>();
        for (OPCUADataNodeConfig nodeConfig : config.getDataNodes()) {
            OPCUADataNode node = new OPCUADataNode(id, nodeConfig.getName(), nodeConfig.getNodeId());
            dataNodes.put(node.getNodeId(), node);
            nodesByName.put(node.getName(), node);
        }
        opcUaClient.addAllDataNodes(new ArrayList<>(dataNodes.values()));

        for (OPCUASubscriptionConfig subscriptionConfig : config.getDataSubscriptionConfigs()) {
            List<OPCUADataNode> nodes = new ArrayList<>();
            Map<UUID, DataChangeFilter> filters = new HashMap<>();
            // A name with no configured node is logged and skipped, so a subscription can end up
            // with fewer nodes than listed, or none.
            for (OPCUASubscriptionDataNodeConfig nodeConfig : subscriptionConfig.getDataNodes()) {
                OPCUADataNode node = nodesByName.get(nodeConfig.getName());
                if (node == null) {
                    _logger.warn(Messages.getString("OPCUAMachineAdapterImpl.unknown_node", subscriptionConfig.getName(), nodeConfig.getName())); //$NON-NLS-1$
                    continue;
                }
                nodes.add(node);
                // A node's own filter overrides the subscription-wide one; with neither, the node
                // gets no entry in filters.
                OPCUADataChangeFilterConfig filter = nodeConfig.getDataChangeFilter() != null ? nodeConfig.getDataChangeFilter()
                        : subscriptionConfig.getDataChangeFilter();
                if (filter != null) {
                    // Trigger and deadband enums become the stack's integer codes by ordinal, so
                    // reordering those enum constants changes the codes sent to the server.
                    filters.put(node.getNodeId(), new DataChangeFilter(filter.getTrigger().ordinal(),
                            filter.getDeadbandType().ordinal(), filter.getDeadbandValue()));
                }
            }
            // Only Pull takes the constructor without filters; any other pattern, including a
            // missing one, gets the collected filters.
            OPCUASubscription subscription = subscriptionConfig.getPattern() == PatternType.Pull
                    ? new OPCUASubscription(this, subscriptionConfig.getName(), subscriptionConfig.getPublishingInterval(), nodes, PatternType.Pull)
                    : new OPCUASubscription(this, subscriptionConfig.getName(), subscriptionConfig.getPublishingInterval(), nodes, filters);
            subscription.setTimestampOrigin(subscriptionConfig.getTimestampOrigin());
            subscriptions.put(subscription.getId(), subscription);
        }
    }

    /**
     * A failing stop is only logged, so the remaining subscriptions are still stopped and the
     * client is still disconnected. The maps are left as they are.
     */
    public void deactivate() {
        for (OPCUASubscription subscription : subscriptions.values()) {
            if (subscription.getState() == DataSubscriptionState.Started) {
                try {
                    subscription.stop();
                } catch (ServiceException e) {
                    _logger.error(Messages.getString("OPCUAMachineAdapterImpl.subscription_error", subscription.getName()), e); //$NON-NLS-1$
                }
            }
        }
        opcUaClient.disconnect();
    }

    public OPCUAClientImpl getOpcUaClient() {
        return opcUaClient;
    }

    /**
     * Unwraps the Variant to its plain Java object; the DataValue's status and timestamps are not
     * carried over here.
     */
    public PDataValue toPDataValue(UUID nodeId, DataValue value) {
        return new PDataValue(nodeId, new PEnvelope(value.getValue().getValue()));
    }

    @Override
    public PDataValue readData(UUID nodeId) {
        // Null for an unknown UUID, and null when the client's read returns null.
        OPCUADataNode node = dataNodes.get(nodeId);
        DataValue value = node == null ? null : opcUaClient.readDataValue(node);
        return value == null ? null : toPDataValue(nodeId, value);
    }

    @Override
    public boolean writeData(UUID nodeId, PEnvelope value) {
        OPCUADataNode node = dataNodes.get(nodeId);
        // An unknown UUID gives false without contacting the server; otherwise the client's result
        // is returned.
        return node != null && opcUaClient.writeDataValue(node, value);
    }

    @Override
    public List<PDataNode> getNodes() {
        // Returns a copy, so callers cannot alter the adapter's map.
        return new ArrayList<>(dataNodes.values());
    }

    @Override
    public List<IDataSubscription> getSubscriptions() {
        return new ArrayList<>(subscriptions.values());
    }

    @Override
    public void removeSubscription(UUID subscriptionId) {
        // Removed before onDelete runs, so the subscription leaves getSubscriptions even when
        // onDelete fails; that failure is only logged, and an unknown id does nothing.
        OPCUASubscription subscription = subscriptions.remove(subscriptionId);
        if (subscription != null) {
            try {
                subscription.onDelete();
            } catch (ServiceException e) {
                _logger.error(Messages.getString("OPCUAMachineAdapterImpl.subscription_error", subscription.getName()), e); //$NON-NLS-1$
            }
        }
    }
}
