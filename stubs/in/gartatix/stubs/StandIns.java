/*
 * Stand-ins for every server that the app names, started together on this machine: the radio
 * streams (RadioStreams), the channel list, Hukamnama and search services (WebServices) and the
 * MQTT broker (MqttBroker). start() points the app's settings (Java system properties) at them.
 */
package in.gartatix.stubs;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class StandIns implements AutoCloseable {
    public final RadioStreams radio;
    public final WebServices web;
    public final MqttBroker broker;

    private StandIns() throws IOException {
        radio = new RadioStreams();
        web = new WebServices(radio.address());
        broker = new MqttBroker();
        String site = "http://" + web.address();
        System.setProperty("keertan.channels.url", site + "/channelz.txt?t=");
        System.setProperty("keertan.hukamnama.url", site + "/v2/hukamnamas/today");
        System.setProperty("keertan.search.url", site + "/gt/service/liveScreen/searchs.php?q=");
        System.setProperty("keertan.mqtt.host", "127.0.0.1");
        System.setProperty("keertan.mqtt.port", String.valueOf(broker.port()));
    }

    public static StandIns start() throws IOException {
        return new StandIns();
    }

    /** A data file of the stand-ins, under stubs/data. */
    public static Path data(String name) {
        return Paths.get("stubs", "data", name);
    }

    @Override
    public void close() {
        broker.close();
        web.close();
        radio.close();
        for (String key : new String[]{"channels.url", "hukamnama.url", "search.url", "mqtt.host", "mqtt.port"}) {
            System.clearProperty("keertan." + key);
        }
    }
}
