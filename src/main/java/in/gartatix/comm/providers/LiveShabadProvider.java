/*
 * Finds the shabad now being shown live and returns it as a Page. fetchPageUrl opens a raw socket
 * to an MQTT broker and builds the connect and subscribe packets by hand. It waits for one
 * published message and turns the pg field of its JSON payload into a search URL. getPage
 * downloads that URL, crops the body to its outermost JSON array and maps each object to a
 * ContentLine. Every network or parse failure ends in an empty page marked invalid instead of an
 * exception.
 */
package in.gartatix.comm.providers;

import android.util.JsonReader;
import android.util.JsonToken;

import in.gartatix.b.PageProvider;
import in.gartatix.c.ContentLine;
import in.gartatix.c.Page;
import in.gartatix.comm.TextDownloader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveShabadProvider implements PageProvider {

    /**
     * Host and search URL are read once per instance from system properties, while the port is
     * looked up on every call.
     */
    private final String mqttHost = System.getProperty("keertan.mqtt.host", "broker.example");
    private final String searchUrl = System.getProperty("keertan.search.url", "http://203.0.113.10/gt/service/liveScreen/searchs.php?q=");

    /**
     * Returns either a complete search URL or the empty string, never null; getPage treats the
     * empty string as failure.
     */
    private String fetchPageUrl() {
        String shabad = "";
        try (Socket mqttSocket = new Socket(mqttHost, Integer.getInteger("keertan.mqtt.port", 1883))) {
            mqttSocket.setKeepAlive(true);
            try (OutputStream output = mqttSocket.getOutputStream(); InputStream input = mqttSocket.getInputStream()) {
                // Setup : connect to MQTT server
                try (ByteArrayOutputStream outStream = new ByteArrayOutputStream()) {
                    // connect
                    // Write some fixed strings
                    String clientId = "CLIENT" + UUID.randomUUID().toString().replace("-", "a");
                    // The random UUID gives each connection its own client id, and replacing the
                    // dashes keeps it alphanumeric. The id is always 6 + 36 = 42 bytes.
                    byte[] clientIdArray = clientId.getBytes(StandardCharsets.UTF_8);

                    // The second byte counts the 12 array bytes after it plus the id: 12 + 42 =
                    // 54, which fits in one byte. The last array byte carries the id length, 42.
                    byte[] connect = {0x10, (byte) ((clientIdArray.length + 12) & 0xFF), 0, 4, 0x4d, 0x51, 0x54, 0x54, 4,
                            2, 0, 0, 0, (byte) (clientIdArray.length & 0xFF)};
                    outStream.write(connect, 0, connect.length);
                    outStream.write(clientIdArray, 0, clientIdArray.length);
                    // The packet is sent with one write, and reset lets the same buffer be reused
                    // for the subscribe packet.
                    output.write(outStream.toByteArray());
                    outStream.reset();

                    byte[] connackBuffer = new byte[4];
                    // The reply must come in a single read of exactly four bytes that match these
                    // values. Anything else leaves shabad empty, and the sockets close through
                    // try-with-resources.
                    if ((connackBuffer.length == input.read(connackBuffer, 0, connackBuffer.length)) &&
                            (0x20 == connackBuffer[0]) && (0x02 == connackBuffer[1])
                            && (0 == connackBuffer[2]) && (0 == connackBuffer[3])) {
                        // subscribe
                        // Write some fixed strings
                        byte[] subscribeTopic = "LK/LS1".getBytes(StandardCharsets.UTF_8);
                        // The second byte counts the four array bytes after it, the topic and the
                        // one byte written after the topic: 4 + 6 + 1 = 11.
                        byte[] subscribe = {((byte) 0x82), (byte) ((subscribeTopic.length + 5) & 0xFF),
                                0, 0x0A, 0, (byte) (subscribeTopic.length & 0xFF)};
                        outStream.write(subscribe, 0, subscribe.length);
                        outStream.write(subscribeTopic, 0, subscribeTopic.length);
                        outStream.write(0);
                        output.write(outStream.toByteArray());
                        outStream.reset();

                        byte[] subackBuffer = new byte[2];
                        // Masking with 0xFF is needed because Java bytes are signed, so 0x90 would
                        // never equal an unmasked byte.
                        if ((subackBuffer.length == input.read(subackBuffer, 0, subackBuffer.length)) &&
                                (0x90 == (subackBuffer[0] & 0xFF))) {
                            // Suback received, read the rest
                            byte[] publishBuffer = new byte[subackBuffer[1]];
                            if ((publishBuffer.length >= 3)
                                    && (publishBuffer.length == input.read(publishBuffer, 0, publishBuffer.length))
                                    && (0 == publishBuffer[0]) && (0x0A == publishBuffer[1])
                                    && (0x80 != (publishBuffer[2] & 0xFF))) {

                                // Successful subscription
                                // Await message
                                // confirm if the connection is still up
                                if (mqttSocket.isConnected()) {

                                    // Only a byte whose upper four bits are 3 goes on to be read
                                    // as a message. At end of stream read gives -1, whose shift
                                    // stays -1, so nothing further is read.
                                    if (0x03 == ((byte) input.read() >> 4)) {
                                        byte[] digit = new byte[1];
                                        int multiplier = 1;

                                        // Decodes a length of up to four bytes, seven bits each,
                                        // least significant first, where a set top bit means
                                        // another byte follows. For example, 0xC1 then 0x02 gives
                                        // 0x41 + 2 * 128 = 321. The loop stops after the fourth
                                        // byte even when its top bit is set.
                                        int value = 0;
                                        do {
                                            digit[0] = (byte) input.read();
                                            value += ((digit[0] & 0x7F) * multiplier);
                                            multiplier *= 128;

                                        } while (((multiplier <= (128 * 128 * 128))) && ((0x80 & digit[0])) != 0);
                                        publishBuffer = new byte[value];
                                        // A long message may arrive in several reads. A short
                                        // count means the stream ended early, and the message is
                                        // dropped.
                                        if (publishBuffer.length == readFully(input, publishBuffer)) {
                                            // The message opens with a two-byte big-endian topic
                                            // length, and the body follows the topic; for example,
                                            // a 6-byte topic puts the body at offset 8.
                                            int topic_len = (short) ((publishBuffer[0] << 8) | (publishBuffer[1] & 0x00FF));
                                            shabad = new String(publishBuffer, topic_len + 2, publishBuffer.length - (topic_len + 2), StandardCharsets.UTF_8);

                                            // Sent only after a full message was read; on every
                                            // other path the socket is simply closed.
                                            byte[] disconnectBuffer = {(byte) 0xE0, 0};
                                            output.write(disconnectBuffer, 0, disconnectBuffer.length);
                                        }
                                    }
                                }
                            }
                        }
                    }

                }
            } catch (Exception ex) {
                // Ignore the error
            }
        } catch (Exception ex) {
            //Ignore the error
        }

        // The payload must be a JSON object with a non-empty string pg. The value is URL-encoded
        // before it is appended, so "a b" becomes "a+b".
        if (!"".equals(shabad)) {
            try {
                JSONObject json = new JSONObject(shabad);
                String search = json.getString("pg");
                if ((null == search) || ("".equals(search))) {
                    shabad = "";
                } else {
                    return searchUrl + URLEncoder.encode(search, "UTF-8");
                }
            } catch (JSONException | UnsupportedEncodingException e) {
                // A payload that is not JSON, or that lacks pg, ends up as the empty string.
                shabad = "";
            }
        }
        return shabad;
    }

    /** Reads until the buffer is full or the stream ends, as a message may come in several segments; gives the count read. */
    private static int readFully(InputStream input, byte[] buffer) throws IOException {
        int count = 0, read;
        // Stops when the buffer is full or read returns -1 at end of stream; in the second case
        // the count is below buffer.length.
        while (count < buffer.length && 0 < (read = input.read(buffer, count, buffer.length - count))) {
            count += read;
        }
        return count;
    }

    @Override
    public Page getPage() {
        // An empty url means the live lookup failed at some step, so no download is tried.
        String url = fetchPageUrl();
        if ("".equals(url)) {
            return new Page(new ArrayList<>(), "", false);
        }

        List<ContentLine> contentLines = new ArrayList<>();

        // Get the JSON
        String json = TextDownloader.downloadText(url);
        // Crop the begin and end; a body without the brackets leaves nothing to read
        int begin = json.indexOf('['), end = json.lastIndexOf(']');
        // A body such as x[{...}]y is cut to [{...}]. An empty result makes beginArray throw,
        // which leaves zero lines and an invalid page.
        json = (0 <= begin && begin < end) ? json.substring(begin, end + 1) : "";

        JsonReader shabadJsonReader = new JsonReader(new StringReader(json));

        /* Of the format:
               [
                 {"text":..., "engtranslation":..., "translation":..., ...},
                 { },
                 {..}
               ]
         */
        try {
            shabadJsonReader.beginArray();
            while (shabadJsonReader.hasNext()) {
                // Reset for each array element so that a missing field never carries over the
                // previous line's text.
                String gurmukhi = "";
                String translation = "";
                String punjabi_translation = "";

                shabadJsonReader.beginObject();
                while (shabadJsonReader.hasNext()) {
                    String name = shabadJsonReader.nextName();

                    if ("text".equals(name)) {
                        if (shabadJsonReader.peek() != JsonToken.NULL) {
                            // Removes every character in the bracketed class, then applies the
                            // same non-breaking space before closing brackets as the hukamnama
                            // parser. A single pass leaves no " ]", so the loop runs once.
                            gurmukhi = shabadJsonReader.nextString().replaceAll("[:;.,!?\u00c2\u00b4\u00c2\u00b5]", "");
                            while (-1 != gurmukhi.indexOf(" ]")) {
                                gurmukhi = gurmukhi.replace(" ]", "&nbsp;]");
                            }
                        } else {
                            shabadJsonReader.nextNull();
                        }

                    } else if ("engtranslation".equals(name)) {
                        if (shabadJsonReader.peek() != JsonToken.NULL) {
                            translation = shabadJsonReader.nextString();
                        } else {
                            shabadJsonReader.nextNull();
                        }
                    } else {
                        if ("translation".equals(name)) {
                            if (shabadJsonReader.peek() != JsonToken.NULL) {
                                punjabi_translation = shabadJsonReader.nextString();
                            } else {
                                shabadJsonReader.nextNull();
                            }
                        } else {
                            // Irrelevant details
                            shabadJsonReader.skipValue();
                        }

                    }
                }
                shabadJsonReader.endObject();
                // Every array element gives one line, even an empty object { }, which yields three
                // empty strings.
                ContentLine contentLine = new ContentLine(gurmukhi, translation, punjabi_translation);
                contentLines.add(contentLine);
            }
            shabadJsonReader.endArray();

        } catch (Exception jsonError) {
            // Do nothing; the lines read so far are kept
        }
        // Lines read before a parse error still count, so a truncated array can still produce a
        // valid page.
        boolean valid = contentLines.size() != 0;
        return new Page(contentLines, "Darbar Sahib, Amritsar<br/>Live Shabad", valid);
    }
}
