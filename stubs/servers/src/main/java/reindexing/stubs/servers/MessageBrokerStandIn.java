package reindexing.stubs.servers;

import org.apache.activemq.broker.BrokerService;

/**
 * Stand-in for the message broker: an embedded ActiveMQ Classic broker, non-persistent and without
 * JMX, listening on {@code tcp://127.0.0.1:61616}.
 * <p>
 * System property: {@code stub.broker.url} (default {@code tcp://127.0.0.1:61616}).
 */
public class MessageBrokerStandIn {

    public static void main(String[] args) throws Exception {
        BrokerService broker = new BrokerService();
        broker.setBrokerName("stub-broker");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector(System.getProperty("stub.broker.url", "tcp://127.0.0.1:61616"));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                broker.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        broker.start();
        broker.waitUntilStopped();
    }
}
