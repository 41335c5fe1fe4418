/*
 * Checks MidiFilter.filter through its static flags bypass, sent and transposeDown, which every
 * case shares and reset() clears afterwards; messages that reach the engine show up under the
 * SoundDriver log tag.
 */
package jp.co.solritec.quattro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MidiFilterTest {
    @After
    public void reset() {
        // The flags are static, so without this one case's settings would leak into the next.
        MidiFilter.bypass = MidiFilter.sent = MidiFilter.transposeDown = false;
    }

    @Test
    public void clockAndSensingAreDroppedAndSysExPassesUntouched() {
        assertNull(MidiFilter.filter(new byte[] {(byte) 0xF8}, 0));
        assertNull(MidiFilter.filter(new byte[] {(byte) 0xFE}, 0));
        byte[] sysex = {(byte) 0xF0, 0x7E, (byte) 0xF7};
        assertSame(sysex, MidiFilter.filter(sysex, 0));
        assertFalse(MidiFilter.sent);
    }

    @Test
    public void notesComeBackWithoutChannelAndOtherMessagesOnlyReachTheEngine() {
        // 0x93 is a note-on on channel 3; the array handed back carries 0x90 with the same note
        // and velocity.
        assertArrayEquals(new byte[] {(byte) 0x90, 60, 100}, MidiFilter.filter(new byte[] {(byte) 0x93, 60, 100}, 0));
        assertTrue(MidiFilter.sent);
        assertNull(MidiFilter.filter(new byte[] {(byte) 0xB2, 7, 100}, 0));
        assertNull(MidiFilter.filter(new byte[] {(byte) 0xFA}, 0));
        List<ShadowLog.LogItem> engine = ShadowLog.getLogsForTag("SoundDriver");
        // The engine's log line is the message in hex, so the start message gives "FA @" followed
        // by the timestamp.
        assertTrue(engine.get(engine.size() - 1).msg.startsWith("FA @"));
    }

    @Test
    public void drumSetTransposesOnlyNotesAndMuteKeepsMessagesFromTheEngine() {
        MidiFilter.transposeDown = true;
        // With transposeDown the note drops an octave, 60 to 48, and the channel nibble is cleared
        // as well.
        assertArrayEquals(new byte[] {(byte) 0x80, 48, 0}, MidiFilter.filter(new byte[] {(byte) 0x81, 60, 0}, 0));
        MidiFilter.sent = false;
        MidiFilter.bypass = true;
        assertArrayEquals(new byte[] {(byte) 0x90, 60, 1}, MidiFilter.filter(new byte[] {(byte) 0x90, 60, 1}, 0));
        assertFalse(MidiFilter.sent);
    }
}
