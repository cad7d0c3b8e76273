package org.jpos.notification;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner;
import org.elasticsearch.action.search.SearchPhaseExecutionException;
import org.elasticsearch.search.SearchHit;
import org.jpos.iso.ISOUtil;

/** A real Elasticsearch node in-process, on a free loopback HTTP port, its data in a temporary folder. */
public final class ElasticNode implements AutoCloseable {
    private final ElasticsearchClusterRunner runner = new ElasticsearchClusterRunner();
    public final String url;

    public ElasticNode() throws IOException {
        int port;
        // Binding port 0 on loopback only learns a free port number; the socket is closed again
        // before the node binds that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        // Raises the runner's upper port bound so that any ephemeral port found above is accepted.
        runner.setMaxHttpPort(65535);
        runner.onBuild((number, settings) -> settings.put("network.host", "127.0.0.1"));
        // The runner gives node n the HTTP port base + n, so the single node listens on the port
        // found above. For example, free port 50001 gives base 50000.
        runner.build(ElasticsearchClusterRunner.newConfigs().numOfNode(1).baseHttpPort(port - 1)
                .basePath(Files.createTempDirectory("elasticsearch").toString()).disableESLogger());
        // Waits for cluster health before the url is published, so callers never reach a node that
        // is still starting.
        runner.ensureYellow();
        url = "http://127.0.0.1:" + port;
    }

    /**
     * The documents of the indices matching the pattern whose message is the one given (any when null), waiting up
     * to ten seconds for at least min of them.
     */
    public List<JsonNode> documents(String indices, String message, int min) throws IOException {
        // There are at most 101 searches with 100 ms between them, about ten seconds. After that
        // the list is returned even if it holds fewer than min documents. With min 0 it returns
        // after the first search.
        for (int tries = 0; ; tries++) {
            List<JsonNode> docs = new ArrayList<>();
            try {
                // Refreshes first, so that documents indexed a moment ago are visible to the
                // search.
                runner.refresh();
                // Only the first 1000 hits are looked at.
                for (SearchHit hit : runner.client().prepareSearch(indices).setSize(1000).get().getHits()) {
                    ObjectNode doc = (ObjectNode) new ObjectMapper().readTree(hit.getSourceAsString());
                    doc.put("_index", hit.getIndex());
                    if (message == null || message.equals(doc.path("message").asText())) {
                        docs.add(doc);
                    }
                }
            } catch (SearchPhaseExecutionException e) {
                // an index just made, whose shards are not started yet: searched again below
            }
            if (docs.size() >= min || tries == 100) {
                return docs;
            }
            ISOUtil.sleep(100);
        }
    }

    @Override
    public void close() throws IOException {
        runner.close();
        runner.clean();
    }
}
