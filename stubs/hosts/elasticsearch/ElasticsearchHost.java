/*
 * The Elasticsearch host of the tests and the start command: an embedded Elasticsearch 5.6 node
 * on 127.0.0.1, loaded with our sample documents. Not part of the program.
 * Usage: java -cp CLASSPATH ElasticsearchHost.java PORT WORKDIR DATADIR
 * Each DATADIR/INDEX.json is {"type": TYPE, "documents": {ID: DOCUMENT, ...}}.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.elasticsearch.client.Client;
import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

public class ElasticsearchHost {

    static class LocalNode extends Node {
        LocalNode(Settings settings) {
            super(InternalSettingsPreparer.prepareEnvironment(settings, null), Collections.singletonList(Netty4Plugin.class));
        }
    }

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        // HTTP is switched off, so the node takes only transport-protocol clients on the given
        // port, unlike a stock Elasticsearch 5.6 node, which also serves its REST API over HTTP by
        // default.
        Settings settings = Settings.builder()
                .put("path.home", args[1])
                .put("cluster.name", "interlibrary")
                .put("node.name", "host")
                .put("transport.type", "netty4")
                .put("http.enabled", false)
                .put("network.host", "127.0.0.1")
                .put("transport.tcp.port", args[0])
                .put("discovery.type", "single-node")
                .build();
        Node node = new LocalNode(settings).start();
        Client client = node.client();
        client.admin().cluster().prepareHealth().setWaitForYellowStatus().get();
        File[] files = new File(args[2]).listFiles((dir, name) -> name.endsWith(".json"));
        for (File file : files) {
            String index = file.getName().replace(".json", "");
            Map<String, Object> data = XContentHelper.convertToMap(new BytesArray(Files.readAllBytes(file.toPath())),
                    true, XContentType.JSON).v2();
            for (Map.Entry<String, Object> document : ((Map<String, Object>) data.get("documents")).entrySet()) {
                client.prepareIndex(index, (String) data.get("type"), document.getKey())
                        .setSource((Map<String, Object>) document.getValue()).get();
            }
        }
        client.admin().indices().prepareRefresh().get();
        client.admin().cluster().prepareHealth().setWaitForYellowStatus().get();
        System.out.println("Elasticsearch host ready on 127.0.0.1:" + args[0]);
        // the node's threads are daemons: stay until stopped
        Thread.currentThread().join();
    }
}
