package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextCodecTest {

    /** A body encrypted with the sender's number is read back by the receiver with that number. */
    @Test
    public void decodeWithTheSendersKeyGivesTheText() throws Exception {
        String body = "Shalom, \u05e9\u05dc\u05d5\u05dd \ud83d\ude00 at 10:30";
        String sent = TextCodec.encrypt("972501234567", body);
        assertNotEquals(body, sent);
        assertEquals(body, TextCodec.decode("972501234567", sent));
    }

    @Test
    public void anotherKeyDoesNotGiveTheText() throws Exception {
        String sent = TextCodec.encrypt("972501234567", "meet me at noon");
        String decoded;
        try {
            decoded = TextCodec.decode("972509999999", sent);
        } catch (Exception e) {
            decoded = null;
        }
        assertNotEquals("meet me at noon", decoded);
    }
}
