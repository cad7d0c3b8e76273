/*
 * Exercises ELKNotificationSender end to end against one in-process Elasticsearch node.
 * Notifications sent by sender name are converted to JSON and routed by index resolvers into dated
 * indices, and rejected documents land in an error index. Other tests cover the TLS host check,
 * transaction-manager events and alerts. The node and the deployed sender are static and shared by
 * every test: they are built in start and torn down in stop. Documents from all tests pile up in
 * the same indices, so each check picks its document by index pattern and message through
 * ElasticNode.documents, which polls until enough hits show up.
 */
package org.jpos.notification;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.jpos.TestHost;
import org.jpos.q2.Q2;
import org.jpos.core.ConfigurationException;
import org.jpos.ee.BLException;
import org.jpos.iso.ISOUtil;
import org.jpos.notification.core.Notification;
import org.jpos.notification.core.NotificationSender;
import org.jpos.notification.core.NotificationType;
import org.jpos.notification.dto.Alert;
import org.jpos.notification.elk.ELKNotificationSender;
import org.jpos.notification.enums.AlertCode;
import org.jpos.notification.txnmgr.integration.AlertParticipant;
import org.jpos.notification.txnmgr.integration.TransactionManagerWithNotification;
import org.jpos.transaction.Context;
import org.jpos.util.LogEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ElasticNotificationTest {

    private static ElasticNode node;
    /**
     * Deployed under Q2 once; its name is what NotificationSender.send and txnmgr use to reach it.
     */
    private static ELKNotificationSender sender;

    /**
     * Builds the sender's qbean XML. The url argument is a whole property element, or empty to
     * leave the url out, and resolvers is spliced in after the converter so tests can vary both.
     * The send-time-period is kept small so queued notifications are flushed while documents() is
     * still polling.
     */
    private static String senderXml(String url, String resolvers) {
        return "<qbean name='elk-notification-sender'>" + url
                + "<property name='queue' value='elk-test'/><property name='send-time-period' value='100'/>"
                + "<converter class='org.jpos.notification.core.converter.NotificationToJsonConverter'>"
                + "<serializer class='org.jpos.notification.txnmgr.integration.serializer.ProfilerSerializer'/>"
                + "<serializer class='org.jpos.notification.txnmgr.integration.serializer.TxnMgrNotificationDataSerializer'/>"
                + "</converter>" + resolvers + "</qbean>";
    }

    /**
     * Routes only the component txnmgr, to transactions. On its own it leaves other components
     * without an index, which is why buildIndex for acquirer throws below.
     */
    private static final String COMPONENT_RESOLVER = "<index-resolver class='org.jpos.notification.elk.ComponentIndexResolver'>"
            + "<property name='component' value='txnmgr'/><property name='index-name' value='transactions'/></index-resolver>";
    /**
     * The component resolver comes first, then a default named notifications for everything else.
     * The tests find txnmgr documents under transactions-* and all others under notifications-*.
     */
    private static final String RESOLVERS = COMPONENT_RESOLVER
            + "<index-resolver class='org.jpos.notification.elk.DefaultIndexResolver'>"
            + "<property name='index-name' value='notifications'/></index-resolver>";

    /**
     * The node must run first because the sender's url property is taken from node.url.
     */
    @BeforeAll
    static void start() throws Exception {
        node = new ElasticNode();
        sender = new Q2().deploy(new ELKNotificationSender(),
                TestHost.xml(senderXml("<property name='url' value='" + node.url + "'/>", RESOLVERS)));
    }

    /**
     * Tears down in reverse order of start: the sender is stopped and destroyed before the node it
     * writes to is closed.
     */
    @AfterAll
    static void stop() throws Exception {
        sender.stop();
        sender.destroy();
        node.close();
    }

    /**
     * Builds a transaction manager named txnmgr, which becomes the component of its notifications
     * and so matches COMPONENT_RESOLVER. With a null senderName no notification-sender property is
     * set at all.
     */
    private static TransactionManagerWithNotification txnmgr(String senderName) throws Exception {
        TransactionManagerWithNotification tm = senderName == null ? TestHost.configure(new TransactionManagerWithNotification())
                : TestHost.configure(new TransactionManagerWithNotification(), "notification-sender", senderName);
        tm.setConfiguration((org.jdom2.Element) null);
        tm.setName("txnmgr");
        return tm;
    }

    @Test
    void indexedByResolversFailuresToErrorIndex() throws Exception {
        String instance = sender.getServer().getInstanceId().toString();
        // Sent with the sender's own name as component, and the later check expects it never to be
        // indexed. It is queued before first, so once first is found the self notification has had
        // its turn.
        NotificationSender.send(sender.getName(), NotificationType.LOG, sender.getName(), "self", Map.of("amount", 1));
        NotificationSender.send(sender.getName(), NotificationType.LOG, "acquirer", "first", Map.of("amount", 1));
        // Waits for the document whose message is first and reads back the index it was stored in.
        JsonNode doc = node.documents("notifications-*", "first", 1).get(0);
        // The default resolver's name gets a dated suffix: notifications- then a four-digit year,
        // a two-digit month and a two-digit day.
        assertTrue(doc.get("_index").asText().matches("notifications-\\d{4}-\\d\\d-\\d\\d"));
        assertEquals(instance, doc.get("instance").asText());
        assertEquals("first", doc.get("message").asText());
        assertEquals(1, doc.at("/data/amount").asInt());
        // With min 0, documents returns after a single search without waiting, so this relies on
        // the self notification having been handled before first was indexed.
        assertTrue(node.documents("notifications-*", "self", 0).isEmpty());

        // The first document made Elasticsearch map data.amount as a number, so this string value
        // is rejected. The sender then writes an error document carrying the instance, the
        // original body and the error text.
        NotificationSender.send(sender.getName(), NotificationType.LOG, "acquirer", "clash", Map.of("amount", "not a number"));
        JsonNode error = node.documents("error-notifications-*", null, 1).get(0);
        assertEquals(instance, error.get("instance").asText());
        assertTrue(error.get("body").asText().contains("not a number"));
        assertTrue(error.get("error").asText().contains("amount"), error.toString());

        // Configured but never deployed, so buildIndex can be called directly without a url.
        ELKNotificationSender componentOnly = new ELKNotificationSender();
        componentOnly.setConfiguration(TestHost.xml(senderXml("", COMPONENT_RESOLVER)));
        // With only the txnmgr resolver, acquirer matches no resolver, giving BLException.
        assertThrows(BLException.class, () -> componentOnly.buildIndex(new Notification<JsonNode>().setComponent("acquirer")));
        // Resolvers but no url: deployment fails with ConfigurationException.
        assertThrows(ConfigurationException.class, () -> new Q2().deploy(new ELKNotificationSender(), TestHost.xml(senderXml("", RESOLVERS))));
        // A url-less configuration with no resolvers at all is also refused.
        assertThrows(ConfigurationException.class, () -> componentOnly.setConfiguration(TestHost.xml(senderXml("", ""))));
    }

    @Test
    void certificateMustNameTheHost() throws Exception {
        Path dir = Files.createTempDirectory("tls");
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        String keystore = dir.resolve("node.p12").toString();
        String ca = dir.resolve("ca.pem").toString();
        // keytool makes a self-signed RSA key whose name and subject alternative name are
        // localhost only, valid for two days. Exit status 0 is asserted so a keytool failure stops
        // the test here.
        assertEquals(0, new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-alias", "node", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost", "-validity", "2", "-keystore", keystore, "-storepass", "secret").start().waitFor());
        // Exports that certificate as PEM. The sender is given this file as certificate, so it
        // trusts this key but still checks the host name.
        assertEquals(0, new ProcessBuilder(keytool, "-exportcert", "-rfc", "-alias", "node", "-file", ca,
                "-keystore", keystore, "-storepass", "secret").start().waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(keystore))) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only key managers are needed: the server presents the certificate, and clients are not
        // checked.
        tls.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free loopback port, which is read back below.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // Collects the Host header of every request that got past the TLS handshake. It is a
        // concurrent set because the handler runs on server threads while the test thread reads
        // it.
        Set<String> reachedAs = ConcurrentHashMap.newKeySet();
        server.createContext("/", exchange -> {
            reachedAs.add(exchange.getRequestHeaders().getFirst("Host"));
            // 503 with length -1 sends no body; the reply does not matter, only that the request
            // arrived.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        server.start();
        int port = server.getAddress().getPort();
        // the certificate names localhost only, so the node is refused when reached as 127.0.0.1
        for (String host : new String[] { "127.0.0.1", "localhost" }) {
            // One sender per host name, each with its own qbean name, trusting ca.pem and using
            // the same resolvers.
            ELKNotificationSender https = new Q2().deploy(new ELKNotificationSender(), TestHost.xml("<qbean name='tls-" + host + "'>"
                    + "<property name='url' value='https://" + host + ":" + port + "'/><property name='certificate' value='" + ca + "'/>"
                    + "<property name='send-time-period' value='100'/>" + RESOLVERS + "</qbean>"));
            // Calls sendNotification directly with an empty JSON object, bypassing any converter,
            // so an HTTPS request is attempted.
            https.sendNotification(new Notification<JsonNode>().setComponent("acquirer"), new ObjectMapper().createObjectNode());
            for (int i = 0; i < 30 && reachedAs.isEmpty(); i++) {
                ISOUtil.sleep(100);
            }
            https.stop();
            https.destroy();
        }
        server.stop(0);
        assertEquals(Set.of("localhost:" + port), reachedAs);
    }

    @Test
    void transactionsSentAsEvents() throws Exception {
        // Uses the shared sender; the component txnmgr sends the event to transactions-*.
        TransactionManagerWithNotification tm = txnmgr(sender.getName());
        tm.addParticipant(TestHost.putting("AMOUNT", "100"));
        Context ctx = new Context();
        ctx.put("TRACE_ID", "t-17");
        tm.process(ctx);
        // min 1 waits for the event. The type, context entry, status, profiler event and
        // participant result asserted below all come from this one process call.
        JsonNode doc = node.documents("transactions-*", null, 1).get(0);
        assertEquals("EVENT", doc.get("type").asText());
        assertEquals("txnmgr", doc.get("component").asText());
        assertEquals("100", doc.at("/data/context/AMOUNT").asText());
        assertEquals("COMMITTED", doc.at("/data/txn-mgr/status").asText());
        assertEquals("prepare", doc.at("/data/profiler/events/0/eventName").asText());
        assertTrue(doc.at("/data/participants-result-txt").asText().contains("PREPARED"));

        // null leaves the sender unset, and nobody names no deployed sender. In both cases
        // processing goes on and the failure shows only in the log.
        for (String name : new String[] { null, "nobody" }) {
            // Clears TestHost.LOGGED so the last entry comes from this run.
            TestHost.reset();
            txnmgr(name).process(new Context());
            LogEvent evt = TestHost.LOGGED.get(TestHost.LOGGED.size() - 1);
            assertTrue(evt.toString().contains(name == null ? "Sender not configure" : "Notification Sender not found"), evt.toString());
        }
    }

    @Test
    void alertsBecomeNocAlerts() throws Exception {
        // No notification sender is set on the manager, yet the test expects the alert document in
        // notifications-*.
        TransactionManagerWithNotification tm = txnmgr(null);
        // The first participant places an Alert in the context under ALERT for AlertParticipant to
        // pick up.
        tm.addParticipant(TestHost.putting("ALERT", new Alert("issuer-link", AlertCode.J09002)));
        tm.addParticipant(new AlertParticipant());
        Context ctx = new Context();
        ctx.put("TRACE_ID", "t-18");
        tm.process(ctx);
        // Selected by message noc-alert. Its component is the alert's, issuer-link, so the default
        // resolver places it.
        JsonNode doc = node.documents("notifications-*", "noc-alert", 1).get(0);
        assertEquals("issuer-link", doc.get("component").asText());
        // noc_alert holds JSON as text, so it is parsed a second time to reach its fields.
        JsonNode alert = new ObjectMapper().readTree(doc.at("/data/noc_alert").asText());
        assertEquals("09-002", alert.get("code").asText());
        assertEquals("t-18", alert.get("traceId").asText());
        assertEquals("test-issuer", alert.get("issuer").asText());
        assertEquals("BAJA", alert.get("priority").asText());
    }
}
