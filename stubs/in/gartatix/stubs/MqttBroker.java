/*
 * Stand-in for the MQTT broker of the live screen (LiveShabadProvider): an embedded Moquette
 * broker on this machine that holds the message of live.json, retained on topic LK/LS1. Like a
 * hosted broker, it ends each client's session after SESSION_SECONDS.
 */
package in.gartatix.stubs;

import io.moquette.BrokerConstants;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MqttBroker implements AutoCloseable {
    private static final int SESSION_SECONDS = 3;
    private final Server server = new Server();
    private final ScheduledExecutorService sessions = Executors.newSingleThreadScheduledExecutor(r -> {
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
        p.setProperty(BrokerConstants.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
        p.setProperty(BrokerConstants.IMMEDIATE_BUFFER_FLUSH_PROPERTY_NAME, "true");
        p.setProperty(BrokerConstants.ENABLE_TELEMETRY_NAME, "false");
        server.startServer(new MemoryConfig(p), Collections.singletonList(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "sessions";
            }

            @Override
            public void onConnect(InterceptConnectMessage msg) {
                sessions.schedule(() -> server.disconnectClient(msg.getClientID()), SESSION_SECONDS, TimeUnit.SECONDS);
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }
        }));
        publish(Files.readAllBytes(StandIns.data("live.json")));
    }

    public int port() {
        return server.getPort();
    }

    /** Retains the payload on LK/LS1; an empty one clears the topic. */
    public void publish(byte[] payload) {
        server.internalPublish(MqttMessageBuilders.publish().topicName("LK/LS1").retained(true)
                .qos(MqttQoS.AT_LEAST_ONCE).messageId(1).payload(Unpooled.copiedBuffer(payload)).build(), "stand-in");
    }

    @Override
    public void close() {
        sessions.shutdownNow();
        server.stopServer();
    }
}
