// Stand-in for the OPC UA server (a device): an Eclipse Milo server with the read/write variables Temperature, Counter, Switch and Label in ns=2; Counter counts up every 200 ms.
package standin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.api.DataItem;
import org.eclipse.milo.opcua.sdk.server.api.ManagedNamespaceWithLifecycle;
import org.eclipse.milo.opcua.sdk.server.api.MonitoredItem;
import org.eclipse.milo.opcua.sdk.server.api.config.OpcUaServerConfig;
import org.eclipse.milo.opcua.sdk.server.identity.UsernameIdentityValidator;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.sdk.server.util.SubscriptionModel;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.security.DefaultCertificateManager;
import org.eclipse.milo.opcua.stack.core.security.DefaultTrustListManager;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateBuilder;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateGenerator;
import org.eclipse.milo.opcua.stack.server.EndpointConfiguration;
import org.eclipse.milo.opcua.stack.server.security.ServerCertificateValidator;

public class OPCUAServer extends ManagedNamespaceWithLifecycle implements AutoCloseable {

    private static final String URI = "urn:standin:opcua:server";

    private final SubscriptionModel subscriptionModel = new SubscriptionModel(getServer(), this);
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 4840;
        new OPCUAServer(port);
        System.out.println("Listening at opc.tcp://localhost:" + port);
    }

    public OPCUAServer(int port) throws Exception {
        super(new OpcUaServer(config(port)), URI + ":variables");
        getLifecycleManager().addLifecycle(subscriptionModel);
        startup();
        addVariable("Temperature", Identifiers.Double, 20.0);
        addVariable("Switch", Identifiers.Boolean, false);
        addVariable("Label", Identifiers.String, "idle");
        UaVariableNode counter = addVariable("Counter", Identifiers.UInt32, UInteger.valueOf(0));
        timer.scheduleAtFixedRate(() -> counter.setValue(new DataValue(new Variant(
                ((UInteger) counter.getValue().getValue().getValue()).add(1)))), 200, 200, TimeUnit.MILLISECONDS);
        getServer().startup().get();
    }

    private static OpcUaServerConfig config(int port) throws Exception {
        KeyPair keyPair = SelfSignedCertificateGenerator.generateRsaKeyPair(2048);
        X509Certificate certificate = new SelfSignedCertificateBuilder(keyPair).setApplicationUri(URI).build();
        Files.write(Path.of("server.der"), certificate.getEncoded());
        EndpointConfiguration.Builder endpoint = EndpointConfiguration.newBuilder().setBindAddress("localhost")
                .setHostname("localhost").setBindPort(port).setPath("").setCertificate(certificate)
                .addTokenPolicies(OpcUaServerConfig.USER_TOKEN_POLICY_ANONYMOUS, OpcUaServerConfig.USER_TOKEN_POLICY_USERNAME);
        return OpcUaServerConfig.builder().setApplicationUri(URI).setProductUri(URI)
                .setApplicationName(LocalizedText.english("OPC UA server stand-in"))
                .setEndpoints(Set.of(
                        endpoint.copy().setSecurityPolicy(SecurityPolicy.None).setSecurityMode(MessageSecurityMode.None).build(),
                        endpoint.copy().setSecurityPolicy(SecurityPolicy.Basic256Sha256)
                                .setSecurityMode(MessageSecurityMode.SignAndEncrypt).build()))
                .setCertificateManager(new DefaultCertificateManager(keyPair, certificate))
                .setTrustListManager(new DefaultTrustListManager(Files.createTempDirectory("opcua-standin").toFile()))
                .setCertificateValidator(new ServerCertificateValidator() {
                    @Override
                    public void validateCertificateChain(List<X509Certificate> chain) {
                    }

                    @Override
                    public void validateCertificateChain(List<X509Certificate> chain, String applicationUri) {
                    }
                })
                .setIdentityValidator(new UsernameIdentityValidator(true,
                        challenge -> "operator".equals(challenge.getUsername()) && "secret".equals(challenge.getPassword())))
                .build();
    }

    private UaVariableNode addVariable(String name, NodeId dataType, Object value) {
        UaVariableNode node = new UaVariableNode.UaVariableNodeBuilder(getNodeContext()).setNodeId(newNodeId(name))
                .setAccessLevel(AccessLevel.READ_WRITE).setUserAccessLevel(AccessLevel.READ_WRITE)
                .setBrowseName(newQualifiedName(name)).setDisplayName(LocalizedText.english(name)).setDataType(dataType)
                .setValue(new DataValue(new Variant(value))).build();
        getNodeManager().addNode(node);
        return node;
    }

    @Override
    public void onDataItemsCreated(List<DataItem> dataItems) {
        subscriptionModel.onDataItemsCreated(dataItems);
    }

    @Override
    public void onDataItemsModified(List<DataItem> dataItems) {
        subscriptionModel.onDataItemsModified(dataItems);
    }

    @Override
    public void onDataItemsDeleted(List<DataItem> dataItems) {
        subscriptionModel.onDataItemsDeleted(dataItems);
    }

    @Override
    public void onMonitoringModeChanged(List<MonitoredItem> monitoredItems) {
        subscriptionModel.onMonitoringModeChanged(monitoredItems);
    }

    @Override
    public void close() throws Exception {
        timer.shutdownNow();
        shutdown();
        getServer().shutdown().get();
        ((DefaultTrustListManager) getServer().getConfig().getTrustListManager()).close();
    }
}
