/*
 * Stand-in for the MQTT broker of the live screen (LiveShabadProvider): an embedded Moquette
 * broker on this machine that holds the message of live.json, retained on topic LK/LS1. Clients
 * reach it through a front socket that, like a hosted broker's, ends each session after
 * SESSION_SECONDS.
 */
package in.gartatix.stubs;

import io.moquette.BrokerConstants;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MqttBroker implements AutoCloseable {
    private static final int SESSION_SECONDS = 3;
    private final Server server = new Server();
    private final ServerSocket front = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    private final ScheduledExecutorService sessions = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "mqtt-sessions");
        t.setDaemon(true);
        return t;
    });

    public MqttBroker() throws IOException {
        Properties p = new Properties();
        p.setProperty(BrokerConstants.HOST_PROPERTY_NAME, "127.0.0.1");
        p.setProperty(BrokerConstants.PORT_PROPERTY_NAME, "0");
        p.setProperty(BrokerConstants.WEB_SOCKET_PORT_PROPERTY_NAME, BrokerConstants.DISABLED_PORT_BIND);
        p.setProperty(BrokerConstants.ALLOW_ANONYMOUS_PROPERTY_NAME, "true");
        p.setProperty(BrokerConstants.IMMEDIATE_BUFFER_FLUSH_PROPERTY_NAME, "true");
        server.startServer(new MemoryConfig(p));
        publish(Files.readAllBytes(StandIns.data("live.json")));
        sessions.execute(() -> {
            while (!front.isClosed()) {
                try {
                    Socket client = front.accept();
                    Socket broker = new Socket(InetAddress.getLoopbackAddress(), server.getPort());
                    relay(client, broker);
                    relay(broker, client);
                    sessions.schedule(() -> close(client, broker), SESSION_SECONDS, TimeUnit.SECONDS);
                } catch (IOException closed) {
                    return;
                }
            }
        });
    }

    public int port() {
        return front.getLocalPort();
    }

    /**
     * Retains the payload on LK/LS1, at QoS 1 since Moquette keeps no retained QoS 0 message; an
     * empty one clears the topic.
     */
    public void publish(byte[] payload) {
        server.internalPublish(MqttMessageBuilders.publish().topicName("LK/LS1").retained(true)
                .qos(MqttQoS.AT_LEAST_ONCE).messageId(1).payload(Unpooled.copiedBuffer(payload)).build(), "stand-in");
    }

    private static void relay(Socket from, Socket to) {
        Thread t = new Thread(() -> {
            try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
                byte[] buffer = new byte[4096];
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    out.flush();
                }
            } catch (IOException ended) {
                // one side closed the session
            }
            close(from, to);
        }, "mqtt-relay");
        t.setDaemon(true);
        t.start();
    }

    private static void close(Closeable... sockets) {
        for (Closeable s : sockets) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public void close() {
        close(front);
        sessions.shutdownNow();
        server.stopServer();
    }
}
