/*
 * Checks the parsing and status-code rules of Channel on their own. parseChannels reads a JSON
 * array from a stream and keeps only the entries that have what a channel needs. statusCode and
 * statusFromCode map between ChannelStatus values and stored integers.
 */
package in.gartatix.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import in.gartatix.a.ChannelStatus;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelRulesTest {
    @Test
    public void parseKeepsCompleteEntriesAndCountsSortOrderOverDroppedOnes() throws Exception {
        // Five entries: the second has no name, the fourth no guid and the fifth a link without a
        // url, so only the first and third survive. The first is kept although its second link
        // lacks a site.
        String json = "[{\"guid\": 1, \"name\": \" A \", \"trans\": \" a \", \"links\": [{\"url\": \" http://a \", \"site\": \" sa \"},"
                + " {\"url\": \"http://no-site\"}]},"
                + " {\"guid\": 2, \"links\": [{\"url\": \"u\", \"site\": \"s\"}]},"
                + " {\"guid\": 3, \"name\": \"C\", \"ui\": 0, \"extra\": {\"x\": [1]}, \"links\": [{\"url\": \"u\", \"site\": \"s\"}]},"
                + " {\"name\": \"D\", \"links\": [{\"url\": \"u\", \"site\": \"s\"}]},"
                + " {\"guid\": 5, \"name\": \"E\", \"links\": [{\"site\": \"s\"}]}]";
        List<Channel> channels = Channel.parseChannels(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
        assertEquals(2, channels.size());
        Channel a = channels.get(0);
        // Name, translation, url and site come back with their surrounding spaces trimmed.
        assertEquals("A", a.getName());
        assertEquals("a", a.getTranslation());
        assertEquals("http://a", a.getUrl());
        assertEquals("sa", a.getSite());
        assertEquals(0, a.getSortOrder());
        assertTrue(a.isShowInUi());
        assertEquals(ChannelStatus.ACTIVE, Channel.statusFromCode(a.getStatus()));
        Channel c = channels.get(1);
        // Sort order is the entry's position in the input, with dropped entries counted, so the
        // third entry gets 2, not 1.
        assertEquals(2, c.getSortOrder());
        // ui 0 hides the channel, and with no trans given the translation falls back to the name.
        assertFalse(c.isShowInUi());
        assertEquals("C", c.getTranslation());
    }

    @Test
    public void statusCodesRoundTripAndRejectTheRest() {
        for (ChannelStatus s : new ChannelStatus[]{ChannelStatus.ACTIVE, ChannelStatus.OBSOLETE}) {
            assertEquals(s, Channel.statusFromCode(Channel.statusCode(s)));
        }
        // ACTIVE is stored as 1. ANY has no code and code 2 has no status, and both throw
        // UnsupportedOperationException.
        assertEquals(1, Channel.statusCode(ChannelStatus.ACTIVE));
        try {
            Channel.statusCode(ChannelStatus.ANY);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        try {
            Channel.statusFromCode(2);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }
}
