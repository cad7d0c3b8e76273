/*
 * Runs one process through the notification and tracing plug-ins. An Elasticsearch node and an
 * X-Ray daemon on a free loopback port are started, and a global recorder is pointed at that
 * daemon. Logger "Q2" gets a listener chain, and an ELK notification sender qbean is deployed
 * under the name that the listener and all three transaction managers refer to. ISO requests, an
 * HTTP request and a named transaction each go through their own manager, and a channel event goes
 * straight to the logger. The indices are then printed, and everything is shut down.
 */
package org.jpos.example;

import com.amazonaws.xray.AWSXRay;
import com.amazonaws.xray.AWSXRayRecorderBuilder;
import com.amazonaws.xray.strategy.sampling.AllSamplingStrategy;

import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Instant;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jpos.aws.xray.QueryHostXRayAware;
import org.jpos.aws.xray.SetTraceToMessage;
import org.jpos.aws.xray.XRayISOMsgBeginReportParticipant;
import org.jpos.aws.xray.XRayQRestBeginReportParticipant;
import org.jpos.aws.xray.XRayTxNameBeginReportParticipant;
import org.jpos.core.SimpleConfiguration;
import org.jpos.ee.DB;
import org.jpos.iso.BaseChannel;
import org.jpos.iso.ISOMsg;
import org.jpos.notification.ElasticNode;
import org.jpos.notification.elk.ELKNotificationSender;
import org.jpos.notification.log.integration.listener.NotificationLogListener;
import org.jpos.notification.txnmgr.integration.AlertParticipant;
import org.jpos.notification.txnmgr.integration.TransactionManagerWithNotification;
import org.jpos.q2.Q2;
import org.jpos.qrest.Constants;
import org.jpos.qrest.Response;
import org.jpos.trace.ContextTraceIdAware;
import org.jpos.trace.RemoveTraceIDFromResponseParticipant;
import org.jpos.trace.TraceIdExtractorLogListener;
import org.jpos.trace.TraceIdISOFilter;
import org.jpos.trace.Traceable;
import org.jpos.transaction.Context;
import org.jpos.transaction.TxnSupport;
import org.jpos.util.LogEvent;
import org.jpos.util.Logger;
import org.jpos.util.NameRegistrar;

import stub.RemoteHostMux;
import stub.XRayDaemon;

/**
 * Plays the host's part: starts Elasticsearch and the X-Ray daemon stand-in, deploys the plug-ins and runs an ISO
 * transaction, one whose remote host is too slow, an HTTP request, a named transaction querying the database and a
 * channel event; then prints what Elasticsearch holds and stops.
 */
public class HostExample {

    private static final String SERIALIZERS =
            "<serializer class='org.jpos.notification.txnmgr.integration.serializer.ProfilerSerializer'/>"
            + "<serializer class='org.jpos.notification.txnmgr.integration.serializer.TxnMgrNotificationDataSerializer'/>";

    private static Element xml(String xml) throws Exception {
        return new SAXBuilder().build(new StringReader(xml)).getRootElement();
    }

    private static <T extends org.jpos.core.Configurable> T configured(T participant, String... nameValues) throws Exception {
        SimpleConfiguration cfg = new SimpleConfiguration();
        for (int i = 0; i < nameValues.length; i += 2) {
            cfg.put(nameValues[i], nameValues[i + 1]);
        }
        participant.setConfiguration(cfg);
        return participant;
    }

    public static void main(String[] args) throws Exception {
        ElasticNode node = new ElasticNode();
        int daemonPort;
        // Binding port 0 on loopback lets the operating system pick a free port. The socket is
        // closed when the try block ends, so the daemon below can bind the same port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            daemonPort = socket.getLocalPort();
        }
        XRayDaemon daemon = new XRayDaemon(daemonPort);
        System.setProperty("com.amazonaws.xray.emitters.daemonAddress", "127.0.0.1:" + daemonPort);
        // AllSamplingStrategy samples every request, so each transaction below produces a segment.
        AWSXRay.setGlobalRecorder(AWSXRayRecorderBuilder.standard().withSamplingStrategy(new AllSamplingStrategy()).build());

        Q2 q2 = new Q2();
        Logger q2Logger = Logger.getLogger("Q2");
        // The trace-id extractor is added first, so it handles each event before the notification
        // listener and the printer.
        q2Logger.addListener(new TraceIdExtractorLogListener());
        // The notification-sender value must match the name of the qbean deployed below,
        // elk-notification-sender.
        NotificationLogListener notifications = configured(new NotificationLogListener(),
                "notification-sender", "elk-notification-sender", "delay-start", "0");
        // A second configuration call, this time from an XML element, supplies the two handlers;
        // it is separate from the property configuration above.
        notifications.setConfiguration(xml("<listener>"
                + "<handler class='org.jpos.notification.log.integration.handler.ChannelNotificationHandler'/>"
                + "<handler class='org.jpos.notification.log.integration.handler.AllLogNotificationHandler'/></listener>"));
        q2Logger.addListener(notifications);
        // This listener prints each event and returns it unchanged, so the chain goes on with the
        // same event.
        q2Logger.addListener(ev -> {
            System.out.println(ev);
            return ev;
        });
        // Two index resolvers are listed: one keyed on component txnmgr with index name
        // transactions, and one default with index name notifications. The dump at the end reads
        // indices matching these names. The send-time-period here is 200.
        ELKNotificationSender sender = q2.deploy(new ELKNotificationSender(), xml("<qbean name='elk-notification-sender'>"
                + "<property name='url' value='" + node.url + "'/><property name='send-time-period' value='200'/>"
                + "<converter class='org.jpos.notification.core.converter.NotificationToJsonConverter'>" + SERIALIZERS
                + "</converter><index-resolver class='org.jpos.notification.elk.ComponentIndexResolver'>"
                + "<property name='component' value='txnmgr'/><property name='index-name' value='transactions'/>"
                + "</index-resolver><index-resolver class='org.jpos.notification.elk.DefaultIndexResolver'>"
                + "<property name='index-name' value='notifications'/></index-resolver></qbean>"));
        // The destinations issuer and slow used in the loop below pair with these registrations by
        // name.
        NameRegistrar.register("mux.issuer", new RemoteHostMux(50));
        NameRegistrar.register("mux.slow", new RemoteHostMux(2000));

        TransactionManagerWithNotification txnmgr = q2.deploy(new TransactionManagerWithNotification(), xml(
                "<txnmgr name='txnmgr'><property name='notification-sender' value='elk-notification-sender'/>"
                + "<frozen-handler>" + SERIALIZERS + "</frozen-handler></txnmgr>"));
        // Participants run in the order they are added: segment opening first, then the remote
        // query with a 500 timeout, trace copying, alerts, and removal of the trace id from the
        // RESPONSE entry.
        txnmgr.addParticipant(configured(new XRayISOMsgBeginReportParticipant(), "wrap-db", "false"));
        txnmgr.addParticipant(configured(new QueryHostXRayAware(), "timeout", "500"));
        txnmgr.addParticipant(configured(new SetTraceToMessage()));
        txnmgr.addParticipant(configured(new AlertParticipant()));
        txnmgr.addParticipant(configured(new RemoveTraceIDFromResponseParticipant(), "response", "RESPONSE"));
        // One filter instance serves both requests.
        TraceIdISOFilter filter = configured(new TraceIdISOFilter());
        for (String destination : new String[] { "issuer", "slow" }) {
            ISOMsg request = new ISOMsg("0200");
            request.set(3, "000000");
            // Each destination gets its own field 11: 000001 for issuer and 000002 for slow.
            request.set(11, destination.equals("issuer") ? "000001" : "000002");
            request.set(37, "412345678901");
            request.setDirection(ISOMsg.INCOMING);
            // The filter is called with no channel and no log event. It runs before 113.40 is read
            // on the next line, and that field is where the context's trace id comes from.
            filter.filter(null, request, null);
            // The same id goes both into the traceable, which is stamped with the current instant,
            // and into TRACE_ID.
            Context ctx = new ContextTraceIdAware(new Traceable.SimpleTraceable(request.getString("113.40"), Instant.now()));
            ctx.put("TRACE_ID", request.getString("113.40"));
            ctx.put("REQUEST", request);
            ctx.put("DESTINATION", destination);
            txnmgr.process(ctx);
        }

        // This participant is shared by the REST and named managers. A context holding
        // Constants.REQUEST gets a plain 200 OK, and any other context counts Item rows through
        // the DB entry. The participant reads that entry but never puts it, so with no DB entry
        // the open() call throws a NullPointerException.
        TxnSupport answer = new TxnSupport() {
            @Override
            protected int doPrepare(long id, Context ctx) {
                if (ctx.hasKey(Constants.REQUEST)) {
                    ctx.put(Constants.RESPONSE, new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK));
                } else {
                    Object count = ((DB) ctx.get("DB")).open().createNativeQuery("select count(*) from Item").getSingleResult();
                    ctx.put(Constants.RESPONSE, new Response(HttpResponseStatus.OK, count));
                }
                // NO_JOIN keeps this participant out of the commit and abort phases.
                return PREPARED | NO_JOIN;
            }
        };
        TransactionManagerWithNotification rest = q2.deploy(new TransactionManagerWithNotification(), xml(
                "<txnmgr name='rest-txnmgr'><property name='notification-sender' value='elk-notification-sender'/></txnmgr>"));
        // The REST begin participant works on the Netty request stored under Constants.REQUEST.
        rest.addParticipant(configured(new XRayQRestBeginReportParticipant(), "wrap-db", "false"));
        rest.addParticipant(answer);
        Context http = new Context();
        DefaultFullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/balance");
        request.headers().set("User-Agent", "example");
        http.put(Constants.REQUEST, request);
        rest.process(http);

        TransactionManagerWithNotification named = q2.deploy(new TransactionManagerWithNotification(), xml(
                "<txnmgr name='named-txnmgr'><property name='notification-sender' value='elk-notification-sender'/></txnmgr>"));
        named.addParticipant(configured(new XRayTxNameBeginReportParticipant()));
        named.addParticipant(answer);
        Context itemsCount = new Context();
        // The context has no Constants.REQUEST entry, so the shared participant takes its database
        // branch.
        itemsCount.put("TXNNAME", "items-count");
        named.process(itemsCount);

        BaseChannel channel = new BaseChannel();
        // With the logger set to Q2, the event logged next reaches the listener chain built above
        // through its source channel.
        channel.setLogger(q2Logger, "issuer-channel");
        Logger.log(new LogEvent(channel, "connection-refused", "127.0.0.1:10000"));

        // This is called once for channel-log documents before the full dump, and its result is
        // not used.
        node.documents("notifications-*", "channel-log", 1);
        for (String index : new String[] { "transactions-*", "notifications-*", "error-*" }) {
            System.out.println("== Elasticsearch index " + index);
            node.documents(index, null, 0).forEach(System.out::println);
        }
        // The listener is torn down first, then the sender is stopped before it is destroyed, and
        // the Elasticsearch node it writes to is closed last.
        notifications.destroy();
        sender.stop();
        sender.destroy();
        daemon.close();
        node.close();
    }
}
