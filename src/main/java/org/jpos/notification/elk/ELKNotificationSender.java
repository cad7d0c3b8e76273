/*
 * Sends notifications to Elasticsearch in bulk. sendNotification runs on the base class's worker
 * thread: it picks an index through the configured resolvers, adds the instance id to the JSON
 * body and writes an IndexRequest to an internal space. A second thread, started in startService,
 * drains that space into BulkRequest batches and sends each batch once it is old or large enough.
 * Items that Elasticsearch rejects come back through the same internal queue as error documents.
 * Configuration must supply at least one url and one index-resolver element, and initService
 * builds the client from them before the threads start.
 */
package org.jpos.notification.elk;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.Requests;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.XContentType;
import org.jdom2.Element;
import org.jpos.core.Configuration;
import org.jpos.core.ConfigurationException;
import org.jpos.ee.BLException;
import org.jpos.iso.ISOUtil;
import org.jpos.notification.core.ConfigurationUtils;
import org.jpos.notification.core.Notification;
import org.jpos.notification.core.NotificationSender;
import org.jpos.space.Space;
import org.jpos.space.SpaceFactory;
import org.jpos.util.Logger;

public class ELKNotificationSender
  extends NotificationSender<JsonNode, JsonNode>
  implements org.jpos.core.XmlConfigurable {
    /**
     * Resolvers are kept in the order of their index-resolver elements; buildIndex uses the first
     * non-null answer.
     */
    private final List<NotificationIndexResolver<JsonNode>> indexResolverList = new ArrayList<>();

    /**
     * Both initial values are replaced in setConfiguration: the size limit is in bytes and the
     * time limit in milliseconds.
     */
    private long sendSizePeriod = 100000;
    private long sendTimePeriod = 1000;

    private RestHighLevelClient client;
    private List<String> urls;
    private String internalQueue;
    private Space<String, IndexRequest> internalSpace;

    @Override
    public void sendNotification(Notification<JsonNode> source, JsonNode data) throws BLException {

        // Notifications whose component equals this service's name are dropped without indexing.
        if (source.getComponent().equals(getName()))
            return;

        String index = buildIndex(source);
        // Each request gets a random UUID id, which later matches bulk failures back to their
        // requests.
        internalSpace.out(internalQueue,
            Requests.indexRequest(index)
              .id(UUID.randomUUID().toString())
              .source(buildNotificationBody((ObjectNode) data), XContentType.JSON)
        );
    }

    /**
     * Runs until the service stops and takes at most one request per pass. The batch is sent when
     * it is non-empty and either more than sendTimePeriod ms have passed since the last send or
     * its estimated size exceeds sendSizePeriod bytes. With the defaults of 2000 ms and 1048576
     * bytes, a steady trickle goes out about every two seconds. Because the clock restarts only
     * after a send, the first request after a long idle spell is sent at once.
     */
    private void sendBatchDataTask() {
        BulkRequest br = new BulkRequest();
        long start = System.currentTimeMillis();
        while (running()) {
            IndexRequest obj = internalSpace.inp(internalQueue);
            if (obj != null)
                br.add(obj);
            long duration = System.currentTimeMillis() - start;
            long requestSize = br.estimatedSizeInBytes();
            if (requestSize > 0 && (sendTimePeriod < duration || sendSizePeriod < requestSize)) {
                BulkResponse bulkResponse;
                // On an IOException the batch and its start time are kept, so the same requests,
                // plus any new ones, are tried again after a one-second pause.
                try {
                    bulkResponse = client.bulk(br, RequestOptions.DEFAULT);
                } catch (IOException e) {
                    ISOUtil.sleep(1000);
                    continue;
                }
                if (bulkResponse.hasFailures()) {
                    // Failed items are keyed by id so each can be matched with the IndexRequest
                    // that produced it.
                    final Map<String, BulkItemResponse> failedById =
                      Arrays.stream(bulkResponse.getItems())
                        .filter(BulkItemResponse::isFailed)
                        .collect(Collectors.toMap(BulkItemResponse::getId, i -> i));

                    final List<IndexRequest> requests =
                      br.requests().stream()
                        .filter(IndexRequest.class::isInstance)
                        .map(IndexRequest.class::cast)
                        .filter(r -> failedById.containsKey(r.id()))
                        .collect(Collectors.toList());

                    buildFailedNotification(requests, failedById);

                }

                // A fresh batch and clock follow every completed bulk call, whether or not some
                // items failed.
                br = new BulkRequest();
                start = System.currentTimeMillis();
                continue;
            }

            // Sleeps 100 ms only when the queue was empty, so a busy queue is drained without
            // pause.
            if (obj == null)
                ISOUtil.sleep(100);


        }
    }

    /**
     * The failure message defaults to "error" when no failed item matches the request id.
     */
    private void buildFailedNotification(List<IndexRequest> requests, Map<String, BulkItemResponse> failedById) {
        for (IndexRequest r : requests) {
            sendErrorNotification(
              r.index(),
              r.source().utf8ToString(),
              Optional.ofNullable(failedById.get(r.id())).map(BulkItemResponse::getFailureMessage).orElse("error")
            );
        }
    }

    /**
     * Builds a document with this instance's id, the current time, the rejected body and the error
     * text. It is queued for the index "error-" followed by the original index name. A JSON
     * building error is logged and the document is dropped. Because the document goes through the
     * same queue, a rejected error document produces another one with a further "error-" prefix.
     */
    private void sendErrorNotification(String index, String body, String errorMessage) {
        XContentBuilder builder;
        try {
            builder = XContentFactory.jsonBuilder();
            builder.startObject();
            builder.field("instance", getServer().getInstanceId().toString());
            builder.timeField("time", Instant.now().atZone(ZoneId.systemDefault()));
            builder.field("body", body);
            builder.field("error", errorMessage);
            builder.endObject();
        } catch (IOException e) {
            getLog().error(e);
            return;
        }
        IndexRequest req = new IndexRequest(String.join("-", "error", index))
          .id(UUID.randomUUID().toString())
          .source(builder);
        internalSpace.out(internalQueue, req);
    }


    /**
     * Throws BLException when every resolver returns null. The current date is appended, so a
     * resolver answer such as "alerts" gives one index per day, "alerts-" followed by the date in
     * yyyy-MM-dd form.
     */
    public String buildIndex(Notification<JsonNode> notification) throws BLException {
        String index = indexResolverList.stream()
          .map(i -> i.index(notification))
          .filter(Objects::nonNull)
          .findFirst()
          .orElseThrow(() -> new BLException("Index not found"));
        return
          String.join("-", index, new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
    }


    /**
     * Modifies the converter's node in place before serialising it.
     */
    private String buildNotificationBody(ObjectNode data) {
        data.put("instance", getServer().getInstanceId().toString());
        return data.toString();
    }

    @Override
    protected void initService() throws Exception {
        super.initService();
        HttpHost[] hosts = urls.stream().map(HttpHost::create).toArray(HttpHost[]::new);
        RestClientBuilder builder =
          RestClient.builder(hosts);
        builder.setHttpClientConfigCallback(buildCallback());

        this.client = new RestHighLevelClient(builder);
        // The internal space is named "internal-" plus this service's name, so each sender batches
        // in its own space.
        this.internalSpace = SpaceFactory.getSpace(String.join("-", "internal", getName()));
        this.internalQueue = "internal";
    }

    @Override
    protected void startService() {
        super.startService();
        // The base class starts the notification worker; this second thread runs the batching
        // loop.
        new Thread(this::sendBatchDataTask).start();
        try {
            Logger.log(getLog().createLogEvent("start", "ELK notification service start"));
        } catch (Exception e) {
            getLog().error(e);
        }
    }

    @Override
    protected void stopService() {
        try {
            this.client.close();
            Logger.log(getLog().createLogEvent("stop", "ELK notification service stop"));
        } catch (IOException e) {
            getLog().error(e);
        }
    }

    @Override
    public void setConfiguration(Configuration cfg) throws ConfigurationException {
        super.setConfiguration(cfg);
        urls = Arrays.asList(cfg.getAll("url"));
        if (urls.isEmpty())
            throw new ConfigurationException("url is required");
        // send-time-period is in milliseconds (default 2000). send-size-period is given in KiB and
        // multiplied by 1024, so the default 1024 becomes 1048576 bytes.
        sendTimePeriod = cfg.getLong("send-time-period", 2000);
        sendSizePeriod = cfg.getLong("send-size-period", 1024) * 1024;

    }

    @Override
    public void setConfiguration(Element e) throws ConfigurationException {
        // The converter element is read through the base class before the index resolvers.
        super.setConfiguration(e);
        List<Element> indexResolverElements = e.getChildren("index-resolver");

        // At least one index-resolver element is required; ConfigurationUtils builds and
        // configures each one.
        if (indexResolverElements.isEmpty())
            throw new ConfigurationException("index resolver is required");

        for (Element resolverElement : indexResolverElements) {
            NotificationIndexResolver<JsonNode> resolver = ConfigurationUtils.createClassByConfig(resolverElement);
            indexResolverList.add(resolver);
        }
    }

    /**
     * Reads user, password and certificate when initService runs, and returns a callback that the
     * REST client applies to its HTTP client builder.
     */
    private RestClientBuilder.HttpClientConfigCallback buildCallback() {
        String user = cfg.get("user", null);
        String password = cfg.get("password", null);
        String pathToCa = cfg.get("certificate", null);

        return httpClientBuilder -> {
            // Basic credentials are set only when both user and password are configured, and they
            // apply to any host.
            if (user != null && password != null) {
                CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, password));
                httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
            }

            try {

                SSLContext sslContext = null;
                // With a certificate path, the X.509 certificate in that file is loaded into an
                // empty in-memory PKCS12 store under alias "ca". That store becomes the only trust
                // material, and host names are checked by the default verifier.
                if (pathToCa != null) {
                    Path caCertificatePath = Paths.get(pathToCa);
                    CertificateFactory factory = CertificateFactory.getInstance("X.509");
                    Certificate trustedCa;
                    try (InputStream is = Files.newInputStream(caCertificatePath)) {
                        trustedCa = factory.generateCertificate(is);
                    }
                    KeyStore trustStore = KeyStore.getInstance("pkcs12");
                    trustStore.load(null, null);
                    trustStore.setCertificateEntry("ca", trustedCa);
                    SSLContextBuilder sslContextBuilder = SSLContexts.custom()
                      .loadTrustMaterial(trustStore, null);
                    sslContext = sslContextBuilder.build();
                } else {
                    // no CA configured: rely on the JVM's default trust store
                    sslContext = SSLContexts.createDefault();
                }
                httpClientBuilder.setSSLContext(sslContext);
                if (pathToCa != null)
                    httpClientBuilder.setSSLHostnameVerifier(new DefaultHostnameVerifier());
            } catch (CertificateException | KeyManagementException | NoSuchAlgorithmException | KeyStoreException | IOException e) {
                // Any of these failures is logged, and the builder is returned with only the
                // settings applied before the failure.
                log.error(e);
            }

            return httpClientBuilder;
        };
    }

}
