/*
 * Exercises the adapter against an OPC UA server on port 4840, created once for the class. It also
 * makes unit checks of node id parsing, lenient config enums, timestamp selection and certificate
 * validation. Each end-to-end test activates one or two adapters from config/opcua-adapter.xml
 * after plain text replacements. @After deactivates both adapter fields whether or not a test
 * activated them. Listener gathers pushed values and polls until enough arrive or ten seconds
 * pass.
 */
package com.ge.dspmicro.machineadapter.opcua.impl;

import static org.junit.Assert.*;

import com.ge.dspmicro.machineadapter.opcua.impl.config.OPCUAClientConfig;
import com.ge.dspmicro.machineadapter.opcua.impl.config.OPCUADataChangeFilterConfig.DeadbandType;
import com.ge.dspmicro.machineadapter.opcua.impl.config.OPCUADataChangeFilterConfig.TriggerType;
import com.ge.dspmicro.machineadapter.opcua.impl.config.OPCUASubscriptionConfig;
import com.ge.dspmicro.machineadapter.opcua.impl.config.OPCUASubscriptionConfig.PatternType;
import com.ge.dspmicro.machineadapter.opcua.impl.config.OPCUASubscriptionConfig.TimestampOrigin;
import com.ge.dspmicro.machineadapter.opcua.impl.util.Messages;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscription;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscriptionListener;
import com.ge.dspmicro.machinegateway.api.adapter.IMachineAdapter;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.machinegateway.types.PEnvelope;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.time.Period;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.bind.JAXBContext;

import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateBuilder;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateGenerator;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opcfoundation.ua.builtintypes.DataValue;
import org.opcfoundation.ua.builtintypes.DateTime;
import org.opcfoundation.ua.builtintypes.NodeId;
import org.opcfoundation.ua.builtintypes.UnsignedInteger;

import standin.OPCUAServer;

public class OPCUAMachineAdapterImplTest {

    /**
     * Relative path, so the tests must run from the directory that holds config/ and server.der.
     */
    private static final String CONFIG = "config/opcua-adapter.xml";
    private static OPCUAServer server;
    private OPCUAMachineAdapterImpl adapter = new OPCUAMachineAdapterImpl();
    /**
     * A second adapter lets a test compare two configurations side by side or try a second
     * session.
     */
    private OPCUAMachineAdapterImpl other = new OPCUAMachineAdapterImpl();

    static class Listener implements IDataSubscriptionListener {
        /**
         * Filled by subscription callbacks while the test thread reads, hence the copy-on-write
         * list. deleted is checked right after removeSubscription returns, so that check relies on
         * notification happening inside that call.
         */
        List<PDataValue> values = new CopyOnWriteArrayList<>();
        List<UUID> deleted = new ArrayList<>();

        public UUID getId() {
            return null;
        }

        public void onDataUpdate(IMachineAdapter machineAdapter, List<PDataValue> update) {
            values.addAll(update);
        }

        public void onSubscriptionDelete(IMachineAdapter machineAdapter, UUID subscriptionId) {
            deleted.add(subscriptionId);
        }

        /**
         * Polls every 20 ms for up to 10 s, then fails unless at least count values arrived; extra
         * values are allowed.
         */
        void await(int count) throws InterruptedException {
            for (long end = System.currentTimeMillis() + 10000; values.size() < count && System.currentTimeMillis() < end;) {
                Thread.sleep(20);
            }
            assertTrue(values.size() >= count);
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = new OPCUAServer(4840);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    @After
    public void deactivate() {
        adapter.deactivate();
        other.deactivate();
    }

    /**
     * Replacements are pairs of literal text and its substitute, applied in order to every
     * occurrence, so their number must be even. For example, ">500<", ">100<" turns each element
     * whose text is 500 into 100. The edited XML goes to a new temp file, leaving the shared
     * config untouched.
     */
    private static void activate(OPCUAMachineAdapterImpl adapter, String... replacements) throws Exception {
        String xml = Files.readString(Path.of(CONFIG));
        for (int i = 0; i < replacements.length; i += 2) {
            xml = xml.replace(replacements[i], replacements[i + 1]);
        }
        adapter.activate(Files.writeString(Files.createTempFile("opcua", ".xml"), xml).toString());
    }

    /**
     * Always searches the field adapter, not other; an unknown name throws NoSuchElementException.
     */
    private UUID node(String name) {
        return adapter.getNodes().stream().filter(n -> n.getName().equals(name)).findFirst().get().getNodeId();
    }

    private static IDataSubscription subscription(OPCUAMachineAdapterImpl adapter, String name) {
        return adapter.getSubscriptions().stream().filter(s -> s.getName().equals(name)).findFirst().get();
    }

    /**
     * Parses the envelope's string form, so the value must print as an integer; 21.5 would throw
     * NumberFormatException.
     */
    private static long number(PDataValue value) {
        return Long.parseLong(value.getValue().toString());
    }

    @Test
    public void readsAndWritesConfiguredNodes() throws Exception {
        activate(adapter);
        // A Double written to Temperature reads back unchanged.
        assertTrue(adapter.writeData(node("Temperature"), new PEnvelope(21.5)));
        assertEquals(21.5, adapter.readData(node("Temperature")).getValue().getValue());
        assertTrue(adapter.writeData(node("Counter"), new PEnvelope(7L)));
        // Counter is checked only as below 10 because its value keeps rising between the write of
        // 7 and the read, as the subscription test relies on.
        assertTrue(number(adapter.readData(node("Counter"))) < 10);
        // A Long on the Double node and a negative Counter must both be refused, and writeData
        // reports that as false rather than throwing.
        assertFalse(adapter.writeData(node("Temperature"), new PEnvelope(7L)));
        assertFalse(adapter.writeData(node("Counter"), new PEnvelope(-1L)));
    }

    @Test(expected = OPCUAException.class)
    public void connectWithoutConfigFails() {
        // A fresh client has no adapter config, so connect must throw OPCUAException.
        new OPCUAClientImpl().connect();
    }

    @Test
    public void createNodeIdParsesEveryNotation() {
        // Covers the ns=..;s=.. form, the space-prefixed namespace:name shorthand, and a numeric
        // id at the UInt32 maximum 4294967295. A bare name with no namespace yields null.
        assertEquals(new NodeId(2, "Temperature"), OPCUADataNode.createNodeId("ns=2;s=Temperature"));
        assertEquals(new NodeId(2, "Temperature"), OPCUADataNode.createNodeId(" 2:Temperature"));
        assertEquals(new NodeId(2, new UnsignedInteger(4294967295L)), OPCUADataNode.createNodeId("ns=2;i=4294967295"));
        assertNull(OPCUADataNode.createNodeId("Temperature"));
    }

    @Test
    public void configLoadsSubscriptionsAndEnumsAreLenient() throws Exception {
        // Reads the shared file unchanged, so it pins its contents. The first subscription uses a
        // StatusValue trigger and Source timestamps; the second is Pull with Adapter timestamps.
        OPCUAClientConfig config = (OPCUAClientConfig) JAXBContext.newInstance(OPCUAClientConfig.class)
                .createUnmarshaller().unmarshal(new File(CONFIG));
        OPCUASubscriptionConfig subscribe = config.getDataSubscriptionConfigs().get(0);
        OPCUASubscriptionConfig pull = config.getDataSubscriptionConfigs().get(1);
        assertEquals(TriggerType.StatusValue, subscribe.getDataChangeFilter().getTrigger());
        assertEquals(TimestampOrigin.Source, subscribe.getTimestampOrigin());
        assertEquals(PatternType.Pull, pull.getPattern());
        assertEquals(TimestampOrigin.Adapter, pull.getTimestampOrigin());

        // The lenient parsers trim and ignore case (" PULL "), turn blank text into null, and map
        // the other words to the constants asserted here.
        assertEquals(PatternType.Pull, PatternType.fromValue(" PULL "));
        assertNull(PatternType.fromValue(" "));
        assertEquals(PatternType.Subscribe, PatternType.fromValue("push"));
        assertEquals(TimestampOrigin.Adapter, TimestampOrigin.fromValue("device"));
        assertEquals(DeadbandType.None, DeadbandType.fromValue("relative"));
        assertEquals(TriggerType.StatusValue, TriggerType.fromValue("always"));
    }

    @Test
    public void subscribeDeliversRisingCounterAndDeadbandReportsFewer() throws Exception {
        // Both adapters run at 100 instead of 500. other also gets an absolute deadband of 5 on
        // Counter alone, inserted as a DataChangeFilter element right after the Counter name in
        // its DataNode.
        activate(adapter, ">500<", ">100<");
        activate(other, ">500<", ">100<", "Counter</Name></DataNode>",
                "Counter</Name><DataChangeFilter deadbandType=\"Absolute\" deadbandValue=\"5\"/></DataNode>");
        Listener all = new Listener();
        Listener fewer = new Listener();
        // fewer is attached first so it never starts later than all. Once all holds ten values,
        // the deadband must have let through fewer than half as many.
        subscription(other, "CounterChanges").addDataSubscriptionListener(fewer);
        subscription(adapter, "CounterChanges").addDataSubscriptionListener(all);
        all.await(10);
        assertTrue(fewer.values.size() * 2 < all.values.size());
        // Starting at index 1 compares each value with the one before: every update must come from
        // Counter and be strictly larger.
        for (int i = 1; i < all.values.size(); i++) {
            assertEquals(node("Counter"), all.values.get(i).getNodeId());
            assertTrue(number(all.values.get(i)) > number(all.values.get(i - 1)));
        }
    }

    @Test
    public void timestampComesFromTheChosenOriginElseTheOther() {
        // Built without a server, with null name and nodes, since only the timestamp choice runs.
        OPCUASubscription subscription = new OPCUASubscription(adapter, null, 100L, null, PatternType.Subscribe);
        subscription.setTimestampOrigin(TimestampOrigin.Source);
        PDataValue value = new PDataValue(null, null);
        // Captured first so the case with no DataValue timestamps can be checked as leaving the
        // creation time unchanged.
        long adapterTime = value.getTimestamp().getTimeMillis();
        subscription.overwriteDefaultTimestamp(new DataValue(null, null, null), value);
        assertEquals(adapterTime, value.getTimestamp().getTimeMillis());
        // With Source chosen, the second DateTime argument wins when present (1); when it is null,
        // the third is used instead (2).
        subscription.overwriteDefaultTimestamp(new DataValue(null, new DateTime(1), new DateTime(2)), value);
        assertEquals(1, value.getTimestamp().getTimeMillis());
        subscription.overwriteDefaultTimestamp(new DataValue(null, null, new DateTime(2)), value);
        assertEquals(2, value.getTimestamp().getTimeMillis());
    }

    @Test
    public void pullReadsEveryIntervalUntilTheLastListenerLeaves() throws Exception {
        // Poll runs at 100 instead of 2000. After the only listener leaves, the first 300 ms lets
        // any in-flight poll land before clearing. The next 300 ms, three intervals, must then
        // bring nothing.
        activate(adapter, ">2000<", ">100<");
        Listener listener = new Listener();
        subscription(adapter, "Poll").addDataSubscriptionListener(listener);
        listener.await(6);
        subscription(adapter, "Poll").removeDataSubscriptionListener(listener);
        Thread.sleep(300);
        listener.values.clear();
        Thread.sleep(300);
        assertTrue(listener.values.isEmpty());
    }

    @Test
    public void removeSubscriptionTellsItsListeners() throws Exception {
        activate(adapter);
        Listener listener = new Listener();
        IDataSubscription poll = subscription(adapter, "Poll");
        poll.addDataSubscriptionListener(listener);
        // The listener must hear exactly one deletion carrying Poll's id, and one of the file's
        // two subscriptions must remain.
        adapter.removeSubscription(poll.getId());
        assertEquals(List.of(poll.getId()), listener.deleted);
        assertEquals(1, adapter.getSubscriptions().size());
    }

    @Test
    public void secureSessionNeedsKeysAndTheRightPassword() throws Exception {
        // The store holds the adapter's key pair with a self-signed certificate and, as a trusted
        // entry, the server certificate from server.der. activate reads key and store with one
        // password, so both use "pass".
        KeyPair keyPair = SelfSignedCertificateGenerator.generateRsaKeyPair(2048);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("adapter", keyPair.getPrivate(), "pass".toCharArray(), new Certificate[] {
            new SelfSignedCertificateBuilder(keyPair).setApplicationUri("urn:localhost:dspmicro:opcua:adapter").build() });
        keyStore.setCertificateEntry("server", CertificateFactory.getInstance("X.509").generateCertificate(Files.newInputStream(Path.of("server.der"))));
        Path file = Files.createTempFile("adapter", ".p12");
        try (OutputStream out = Files.newOutputStream(file)) {
            keyStore.store(out, "pass".toCharArray());
        }
        // secure replaces the NONE security element with signing and encryption plus a user name.
        // The three activations then vary the password and whether the key store is present.
        String secure = "<SecurityMode>BASIC256SHA256_SIGN_ENCRYPT</SecurityMode><UserName>operator</UserName>";
        String keys = "<KeyStore>" + file + "</KeyStore><KeyStorePassword>pass</KeyStorePassword>";
        activate(adapter, "<SecurityMode>NONE</SecurityMode>", secure + "<Password>secret</Password>" + keys);
        assertTrue(adapter.readData(node("Temperature")).getValue().getValue() instanceof Double);
        try {
            // A wrong user password must make activation fail with OPCUAException.
            activate(other, "<SecurityMode>NONE</SecurityMode>", secure + "<Password>wrong</Password>" + keys);
            fail();
        } catch (OPCUAException expected) {
        }
        try {
            // Without a key store no client certificate is set, so a secure mode must be refused
            // with the security_not_set message.
            activate(new OPCUAMachineAdapterImpl(), "<SecurityMode>NONE</SecurityMode>", secure + "<Password>secret</Password>");
            fail();
        } catch (IllegalStateException e) {
            assertEquals(Messages.getString("OPCUAClientImpl.security_not_set"), e.getMessage());
        }
        // A validity period of minus one day yields a certificate that has already expired, so it
        // fails checkValidity even though the store now holds it. A freshly built certificate from
        // the same keys equals no stored entry and fails the alias lookup.
        var expired = new SelfSignedCertificateBuilder(keyPair).setValidityPeriod(Period.ofDays(-1)).build();
        keyStore.setCertificateEntry("expired", expired);
        OPCUACertificateValidator validator = new OPCUACertificateValidator(keyStore);
        assertFalse(validator.validateCertificate(expired));
        assertFalse(validator.validateCertificate(new SelfSignedCertificateBuilder(keyPair).build()));
    }
}
