/*
 * Checks the core notification path with RecordingSender, a sender subclass that only stores what
 * reaches it. It is deployed once under Q2 as recording, with FlakyConverter as its converter.
 * Notifications sent by name go through a queue and the converter before sendNotification, so
 * tests poll with await. The recorded lists and FlakyConverter.calls are shared between tests, so
 * each test clears or sets them first. Other checks build handlers, converters and index resolvers
 * from XML through ConfigurationUtils and expect ConfigurationException on bad input.
 */
package org.jpos.notification;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.jpos.TestHost;
import org.jpos.q2.Q2;
import org.jpos.core.ConfigurationException;
import org.jpos.ee.BLException;
import org.jpos.iso.BaseChannel;
import org.jpos.iso.ISOUtil;
import org.jpos.notification.core.ConfigurationUtils;
import org.jpos.notification.core.Notification;
import org.jpos.notification.core.NotificationSender;
import org.jpos.notification.core.NotificationType;
import org.jpos.notification.core.converter.NotificationConverter;
import org.jpos.notification.elk.NotificationIndexResolver;
import org.jpos.notification.log.integration.listener.NotificationLogListener;
import org.jpos.util.Log;
import org.jpos.util.LogEvent;
import org.jpos.util.Logger;
import org.jpos.util.Profiler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NotificationSenderTest {

    /** A sender of the application that keeps what it is handed. */
    public static class RecordingSender extends NotificationSender<Object, Object> {
        /**
         * Copy-on-write lists because sendNotification can run off the test thread while tests
         * read them. Entry i of sources and entry i of sent belong to the same notification.
         */
        final List<Notification<Object>> sources = new CopyOnWriteArrayList<>();
        final List<Object> sent = new CopyOnWriteArrayList<>();

        @Override
        protected void sendNotification(Notification<Object> source, Object data) {
            sources.add(source);
            sent.add(data);
        }
    }

    /** A converter that fails its first call. */
    public static class FlakyConverter implements NotificationConverter<Object, Object> {
        /**
         * Static because the converter instance is built from configuration, out of the test's
         * reach. set(0) makes the next call fail; set(1) makes every following call succeed.
         */
        static final AtomicInteger calls = new AtomicInteger();

        @Override
        public Object convert(Notification<Object> notification) {
            // Only the call that moves the count from 0 to 1 fails.
            if (calls.incrementAndGet() == 1) {
                throw new IllegalStateException("first call fails");
            }
            // For the code sale this yields converted sale.
            return "converted " + notification.getCode();
        }
    }

    private static RecordingSender sender;

    @BeforeAll
    static void deploy() throws Exception {
        // Uses queue recording-queue and the converter named by its class. The qbean name
        // recording is how send finds this sender.
        sender = new Q2().deploy(new RecordingSender(), TestHost.xml("<qbean name='recording'>"
                + "<property name='queue' value='recording-queue'/>"
                + "<converter class='" + FlakyConverter.class.getName() + "'/></qbean>"));
    }

    @AfterAll
    static void undeploy() throws Exception {
        sender.stop();
        sender.destroy();
    }

    /**
     * Polls up to 50 × 100 ms, then asserts the exact count, so extra deliveries fail as well as
     * missing ones.
     */
    private static void await(int count) {
        for (int i = 0; i < 50 && sender.sources.size() < count; i++) {
            ISOUtil.sleep(100);
        }
        assertEquals(count, sender.sources.size(), sender.sources.toString());
    }

    @Test
    void sentByNameConvertedAndRetried() throws Exception {
        sender.sources.clear();
        sender.sent.clear();
        FlakyConverter.calls.set(0);
        NotificationSender.send("recording", NotificationType.EVENT, "acquirer", "sale", Map.of("amount", 1));
        await(1);
        assertEquals("acquirer", sender.sources.get(0).getComponent());
        assertEquals("converted sale", sender.sent.get(0));
        // Two calls: the first threw, the retry converted the notification, and it was delivered
        // only once.
        assertEquals(2, FlakyConverter.calls.get());
        // No sender is deployed as nobody, so send throws.
        assertThrows(BLException.class, () -> NotificationSender.send("nobody", new Notification<>()));
    }

    @Test
    void logEventsBecomeNotifications() throws Exception {
        sender.sources.clear();
        // Starting from 1, the next call increments to 2, so no conversion fails in this test.
        FlakyConverter.calls.set(1);
        NotificationLogListener listener = new NotificationLogListener();
        // Points the listener at recording, with no start delay and its own internal queue.
        TestHost.configure(listener, "notification-sender", "recording", "delay-start", "0", "internal-queue", "listener-test");
        // Handlers in order: drop realm noisy, handle channel events, then a catch-all for the
        // rest.
        listener.setConfiguration(TestHost.xml("<listener>"
                + "<handler class='org.jpos.notification.log.integration.handler.IgnoreComponentNotificationHandler'>"
                + "<property name='realm' value='noisy'/></handler>"
                + "<handler class='org.jpos.notification.log.integration.handler.ChannelNotificationHandler'/>"
                + "<handler class='org.jpos.notification.log.integration.handler.AllLogNotificationHandler'/></listener>"));
        Logger logger = Logger.getLogger("listener-test");
        logger.addListener(listener);
        BaseChannel channel = new BaseChannel();
        channel.setLogger(logger, "channel");
        try {
            // Five events, four expected. The noisy one is dropped. The channel's error and
            // peer-disconnect become ALERT channel-log. The channel's receive and the app's info
            // become LOG default-log.
            Logger.log(new LogEvent(new Log(logger, "noisy"), "info", "dropped"));
            Logger.log(new LogEvent(channel, "error", "Connection refused"));
            Logger.log(new LogEvent(channel, "peer-disconnect"));
            Logger.log(new LogEvent(channel, "receive", "0800"));
            Logger.log(new LogEvent(new Log(logger, "app"), "info", "hello"));
            await(4);
        } finally {
            // Destroyed in finally so the listener is shut down even when await fails.
            listener.destroy();
        }
        // The order of sources matches the order in which the events were logged.
        String[] expected = { "ALERT channel-log channel", "ALERT channel-log channel", "LOG default-log channel", "LOG default-log app" };
        for (int i = 0; i < expected.length; i++) {
            Notification<Object> n = sender.sources.get(i);
            assertEquals(expected[i], n.getType() + " " + n.getCode() + " " + n.getComponent());
        }

        // The ignore handler without a realm property is refused.
        assertThrows(ConfigurationException.class, () -> ConfigurationUtils.createClassByConfig(TestHost.xml(
                "<handler class='org.jpos.notification.log.integration.handler.IgnoreComponentNotificationHandler'/>")));
        // A listener configured with no notification-sender is refused.
        assertThrows(ConfigurationException.class, () -> TestHost.configure(new NotificationLogListener()));
    }

    @Test
    void createdByConfigAndConvertedToJson() throws Exception {
        NotificationConverter<Object, JsonNode> converter = ConfigurationUtils.createClassByConfig(TestHost.xml(
                "<converter class='org.jpos.notification.core.converter.NotificationToJsonConverter'>"
                + "<serializer class='org.jpos.notification.txnmgr.integration.serializer.ProfilerSerializer'/></converter>"));
        Profiler profiler = new Profiler();
        // A checkpoint named PREPARED:Participant:prepare; the serializer reports its middle part
        // as the event's participant.
        profiler.checkPoint("PREPARED:Participant:prepare");
        JsonNode json = converter.convert(new Notification<>().setCode("txn").setComponent("txnmgr")
                .setType(NotificationType.EVENT).setTimestamp(java.time.LocalDateTime.of(2026, 1, 2, 3, 4, 5)).setData(profiler));
        assertEquals("Participant", json.at("/data/events/0/participant").asText());
        assertEquals("txn", json.get("message").asText());
        assertEquals("txnmgr", json.get("component").asText());
        assertEquals("EVENT", json.get("type").asText());
        // The fixed timestamp comes back as ISO-8601 text with milliseconds.
        assertTrue(json.get("timestamp").asText().startsWith("2026-01-02T03:04:05.000"));

        NotificationIndexResolver<Object> resolver = ConfigurationUtils.createClassByConfig(TestHost.xml(
                "<r class='org.jpos.notification.elk.DefaultIndexResolver'><property name='index-name' value='all'/></r>"));
        // Returns the configured index-name, even for an empty notification.
        assertEquals("all", resolver.index(new Notification<>()));
        // A missing class attribute and a class that does not exist both fail with
        // ConfigurationException.
        assertThrows(ConfigurationException.class, () -> ConfigurationUtils.createClassByConfig(TestHost.xml("<r/>")));
        assertThrows(ConfigurationException.class, () -> ConfigurationUtils.createClassByConfig(TestHost.xml("<r class='no.Such'/>")));
    }
}
