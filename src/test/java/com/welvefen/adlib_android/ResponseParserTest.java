/*
 * Feeds ResponseParser and AdItem.create hand-built replies: the six HEADER bytes, then records
 * made of a type byte, a two-byte length (high byte first) and the value bytes, laid out by the
 * reply helper. The tests cover a too-short reply, a truncated record, an ad with no content and a
 * click on a bad click URL.
 */
package com.welvefen.adlib_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.welvefen.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ResponseParserTest {
    private static final byte[] HEADER = {0x14, 0x0A, 0x01, 0x14, 0, 0};

    @Test
    public void aSevenByteReplyIsTheServersErrorAndGivesNoAd() {
        // Copying to 7 pads one zero byte, which the next line then sets: a reply of the header
        // plus a single byte.
        byte[] reply = Arrays.copyOf(HEADER, 7);
        reply[6] = (byte) 0xE3;

        assertNull(ResponseParser.parseResponse(reply));
        assertNull(AdItem.create(RuntimeEnvironment.getApplication(), reply));
    }

    @Test
    public void aRecordRunningPastTheEndStopsTheParsingAndKeepsWhatWasRead() {
        // The 0xFA record holds "Text" with length 4, while the 0xFB record claims 40 bytes but
        // only 4 follow.
        byte[] reply = reply(0xFA, 0, 4, 'T', 'e', 'x', 't', 0xFB, 0, 40, 'h', 't', 't', 'p');

        // Only the complete record's value is kept; the other slots stay null or 0.
        assertEquals(Arrays.asList("Text", null, null, (byte) 0), ResponseParser.parseResponse(reply));
    }

    @Test
    public void anAdWithNeitherTextNorImageUrlIsDropped() {
        // The 0xFA and 0xFB records both have length 0, followed by a type-1 record whose value is
        // "u".
        assertNull(AdItem.create(RuntimeEnvironment.getApplication(), reply(0xFA, 0, 0, 0xFB, 0, 0, 1, 0, 1, 'u')));
    }

    @Test
    public void aClickOnAMalformedClickUrlOpensNothingAndEnds() {
        // Text "T", an empty image URL, then a type-3 record with "u" as its click URL.
        AdItem ad = AdItem.create(RuntimeEnvironment.getApplication(), reply(0xFA, 0, 1, 'T', 0xFB, 0, 0, 3, 0, 1, 'u'));
        // The listener may be called from another thread, hence a thread-safe list and a polled
        // wait.
        List<String> heard = new CopyOnWriteArrayList<>();
        ad.setClickListener(new AdItem.ClickListener() {
            public void onBeforeClick() {
                heard.add("before");
            }

            public void onAfterClick() {
                heard.add("after");
            }
        });

        ad.openClickUrl();

        assertTrue(AppHost.idleUntil(() -> heard.size() == 2));
        // Nothing was started even though both callbacks ran.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * Appends each int as a byte after HEADER; values over 127, such as 0xFA, become negative
     * bytes with the same bit pattern.
     */
    private static byte[] reply(int... records) {
        byte[] reply = Arrays.copyOf(HEADER, HEADER.length + records.length);
        for (int i = 0; i < records.length; i++) {
            reply[HEADER.length + i] = (byte) records[i];
        }
        return reply;
    }
}
