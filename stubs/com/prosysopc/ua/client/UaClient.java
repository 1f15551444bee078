// Replacement of the Prosys OPC UA SDK client: hands on to Eclipse Milo's OpcUaClient.
package com.prosysopc.ua.client;

import com.prosysopc.ua.ApplicationIdentity;
import com.prosysopc.ua.CertificateValidator;
import com.prosysopc.ua.ServiceException;
import com.prosysopc.ua.SessionActivationException;
import com.prosysopc.ua.StatusException;
import com.prosysopc.ua.UserIdentity;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.sdk.client.api.identity.UsernameProvider;
import org.eclipse.milo.opcua.sdk.client.api.subscriptions.UaMonitoredItem;
import org.eclipse.milo.opcua.sdk.client.api.subscriptions.UaSubscription;
import org.eclipse.milo.opcua.stack.client.security.ClientCertificateValidator;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.ExtensionObject;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MonitoringMode;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.milo.opcua.stack.core.types.structured.MonitoredItemCreateRequest;
import org.eclipse.milo.opcua.stack.core.types.structured.MonitoringParameters;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId;
import org.eclipse.milo.opcua.stack.core.util.EndpointUtil;
import org.opcfoundation.ua.builtintypes.DataValue;
import org.opcfoundation.ua.builtintypes.DateTime;
import org.opcfoundation.ua.builtintypes.NodeId;
import org.opcfoundation.ua.builtintypes.UnsignedInteger;
import org.opcfoundation.ua.builtintypes.Variant;
import org.opcfoundation.ua.core.ApplicationDescription;
import org.opcfoundation.ua.transport.security.SecurityMode;

public class UaClient {

    private URI uri;
    private String sessionName;
    private SecurityMode securityMode = SecurityMode.NONE;
    private ApplicationIdentity applicationIdentity;
    private CertificateValidator certificateValidator;
    private UserIdentity userIdentity;
    private OpcUaClient client;
    private final Map<UnsignedInteger, Subscription> subscriptions = new HashMap<>();

    public UaClient(String uri) throws URISyntaxException {
        setUri(uri);
    }

    public URI getUri() {
        return uri;
    }

    public void setUri(String uri) throws URISyntaxException {
        this.uri = new URI(uri);
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    public void setSecurityMode(SecurityMode securityMode) {
        this.securityMode = securityMode;
    }

    public void setApplicationIdentity(ApplicationIdentity applicationIdentity) {
        this.applicationIdentity = applicationIdentity;
    }

    public void setCertificateValidator(CertificateValidator certificateValidator) {
        this.certificateValidator = certificateValidator;
    }

    /**
     * Only stored here and used at the next connect, where it becomes a user name and password
     * login; the SDK's client re-activates an already connected session with the new identity,
     * which is where its SessionActivationException comes from, while this stub never throws it.
     */
    public void setUserIdentity(UserIdentity userIdentity) throws SessionActivationException {
        this.userIdentity = userIdentity;
    }

    /**
     * True from a successful connect until disconnect, even if the server goes away in between;
     * the SDK's client reports the live connection state instead.
     */
    public boolean isConnected() {
        return client != null;
    }

    public void connect() throws ServiceException {
        ClientCertificateValidator validator = new ClientCertificateValidator() {
            @Override
            public void validateCertificateChain(List<X509Certificate> chain) throws UaException {
                if (certificateValidator != null && !certificateValidator.validateCertificate(chain.get(0))) {
                    throw new UaException(StatusCodes.Bad_SecurityChecksFailed);
                }
            }

            @Override
            public void validateCertificateChain(List<X509Certificate> chain, String appUri, String... hostNames) throws UaException {
                validateCertificateChain(chain);
            }
        };
        try {
            client = OpcUaClient.create(uri.toString(), endpoints -> endpoints.stream().filter(securityMode::matches).findFirst()
                    .map(endpoint -> EndpointUtil.updateUrl(endpoint, uri.getHost(), uri.getPort())), config -> {
                        if (applicationIdentity != null) {
                            ApplicationDescription description = applicationIdentity.getApplicationDescription();
                            X509Certificate certificate = applicationIdentity.getCertificate().getCertificate();
                            config.setApplicationName(LocalizedText.english(description.getApplicationName().getText()))
                                    .setApplicationUri(description.getApplicationUri()).setProductUri(description.getProductUri())
                                    .setCertificate(certificate)
                                    .setKeyPair(new KeyPair(certificate.getPublicKey(), applicationIdentity.getPrivateKey().getPrivateKey()));
                        }
                        if (sessionName != null) {
                            config.setSessionName(() -> sessionName);
                        }
                        if (userIdentity != null) {
                            config.setIdentityProvider(new UsernameProvider(userIdentity.getName(), userIdentity.getPassword(), validator));
                        }
                        return config.setCertificateValidator(validator).build();
                    });
            get(client.connect());
        } catch (UaException | ServiceException e) {
            disconnect();
            throw new ServiceException(e instanceof ServiceException ? e.getCause() : e);
        }
    }

    public void disconnect() {
        if (client != null) {
            client.disconnect().exceptionally(e -> null).join();
            client = null;
        }
    }

    public DataValue readValue(NodeId nodeId) throws ServiceException, StatusException {
        org.eclipse.milo.opcua.stack.core.types.builtin.DataValue value = get(client.readValue(0, TimestampsToReturn.Both, nodeId.toMilo()));
        check(value.getStatusCode());
        return toDataValue(value);
    }

    public boolean writeValue(NodeId nodeId, Variant value) throws ServiceException, StatusException {
        // Only UnsignedInteger is turned into Milo's UInteger here; other unsigned types of the
        // OPC Foundation stack, such as UnsignedShort, which the stack encodes natively, reach
        // Milo's Variant unconverted.
        Object v = value.getValue() instanceof UnsignedInteger ? ((UnsignedInteger) value.getValue()).toMilo() : value.getValue();
        check(get(client.writeValue(nodeId.toMilo(), org.eclipse.milo.opcua.stack.core.types.builtin.DataValue.valueOnly(
                new org.eclipse.milo.opcua.stack.core.types.builtin.Variant(v)))));
        return true;
    }

    public boolean hasSubscription(UnsignedInteger subscriptionId) {
        return subscriptions.containsKey(subscriptionId);
    }

    public void addSubscription(Subscription subscription) throws ServiceException, StatusException {
        UaSubscription uaSubscription = get(client.getSubscriptionManager().createSubscription(subscription.publishingInterval));
        subscription.uaSubscription = uaSubscription;
        subscription.subscriptionId = new UnsignedInteger(uaSubscription.getSubscriptionId().longValue());
        subscriptions.put(subscription.subscriptionId, subscription);
        uaSubscription.addNotificationListener(subscription);
        List<MonitoredItemCreateRequest> requests = new ArrayList<>();
        for (MonitoredDataItem item : subscription.items.values()) {
            ExtensionObject filter = item.dataChangeFilter == null ? null
                    : ExtensionObject.encode(client.getStaticSerializationContext(), item.dataChangeFilter.toMilo());
            requests.add(new MonitoredItemCreateRequest(
                    new ReadValueId(item.nodeId.toMilo(), item.attributeId.toMilo(), null, QualifiedName.NULL_VALUE),
                    MonitoringMode.valueOf(item.monitoringMode.name()), new MonitoringParameters(
                            item.clientHandle.toMilo(), subscription.publishingInterval, filter, UInteger.valueOf(10), true)));
        }
        for (UaMonitoredItem created : get(uaSubscription.createMonitoredItems(TimestampsToReturn.Both, requests))) {
            check(created.getStatusCode());
        }
    }

    public boolean removeSubscription(Subscription subscription) throws ServiceException {
        if (subscription == null || subscriptions.remove(subscription.subscriptionId) == null) {
            return false;
        }
        get(client.getSubscriptionManager().deleteSubscription(subscription.subscriptionId.toMilo()));
        return true;
    }

    static <T> T get(CompletableFuture<T> future) throws ServiceException {
        try {
            return future.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new ServiceException(e.getCause() != null ? e.getCause() : e);
        }
    }

    static DataValue toDataValue(org.eclipse.milo.opcua.stack.core.types.builtin.DataValue value) {
        Object v = value.getValue().getValue();
        // Only UInt32 values come back as the stack's UnsignedInteger; Milo's UByte, UShort and
        // ULong stay Milo objects here, whereas the OPC Foundation stack reports them as its own
        // UnsignedByte, UnsignedShort and UnsignedLong.
        return new DataValue(new Variant(v instanceof UInteger ? new UnsignedInteger(((UInteger) v).longValue()) : v),
                toDateTime(value.getSourceTime()), toDateTime(value.getServerTime()));
    }

    private static DateTime toDateTime(org.eclipse.milo.opcua.stack.core.types.builtin.DateTime time) {
        return time == null || time.isNull() ? null : new DateTime(time.getJavaTime());
    }

    private static void check(StatusCode status) throws StatusException {
        if (status.isBad()) {
            throw new StatusException(status.toString());
        }
    }
}
