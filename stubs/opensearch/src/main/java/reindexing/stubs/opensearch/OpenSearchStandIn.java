package reindexing.stubs.opensearch;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.opensearch.common.settings.Settings;
import org.opensearch.node.InternalSettingsPreparer;
import org.opensearch.node.Node;
import org.opensearch.painless.PainlessPlugin;
import org.opensearch.transport.Netty4Plugin;

/**
 * Stand-in for the search cluster: one OpenSearch node (HTTP on 127.0.0.1, no auth) with the Netty
 * transport and Painless scripting, run inside this plain Java process.
 * <p>
 * System properties: {@code stub.opensearch.port} (default 9200), {@code stub.opensearch.dir}
 * (home and data directory, default a new temporary directory).
 */
public class OpenSearchStandIn extends Node {

    private static final String NAME = "stub-opensearch";

    private OpenSearchStandIn(Settings settings) {
        super(InternalSettingsPreparer.prepareEnvironment(settings, Map.of(), null, () -> NAME),
                List.of(Netty4Plugin.class, PainlessPlugin.class), true);
    }

    public static void main(String[] args) throws Exception {
        String dir = System.getProperty("stub.opensearch.dir");
        Path home = dir != null ? Files.createDirectories(Path.of(dir)) : Files.createTempDirectory(NAME);
        Settings settings = Settings.builder()
                .put("cluster.name", NAME)
                .put("node.name", NAME)
                .put("path.home", home.toString())
                .put("path.data", home.resolve("data").toString())
                .put("discovery.type", "single-node")
                .put("network.host", "127.0.0.1")
                .put("http.port", System.getProperty("stub.opensearch.port", "9200"))
                .put("transport.type", "netty4")
                .put("http.type", "netty4")
                // a nearly full disk on a build machine must not turn the indices read-only
                .put("cluster.routing.allocation.disk.threshold_enabled", false)
                .build();
        Node node = new OpenSearchStandIn(settings).start();
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                node.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            stopped.countDown();
        }));
        stopped.await();
    }
}
