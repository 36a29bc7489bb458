/*
 * The rules the jobs rest on: file names, settings text and the recording clock.
 */
package com.dallanix.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

/**
 * Plain JUnit tests with no Android runner, covering RecFileName, RecSettings and RecState
 * directly.
 */
public class RulesTest {

    @Test
    public void namesCarryTheirLength() {
        // Date(0) in UTC is 1970-01-01 00:00:00, followed by the length of 150 s, which is 2 m 30
        // s.
        String name = RecFileName.build(new Date(0), 150_000, TimeZone.getTimeZone("UTC"));
        assertEquals("19700101_000000_02m30s.m4a", name);
        assertEquals(150_000, RecFileName.parseDuration(name));
        // 1500 ms rounds up to 2 s, a negative length becomes zero, and hours appear only past an
        // hour.
        assertEquals("00m02s", RecFileName.lengthSuffix(1500));
        assertEquals("00m00s", RecFileName.lengthSuffix(-5));
        assertEquals("1h10m05s", RecFileName.lengthSuffix(4_205_000));
        assertEquals(4_205_000, RecFileName.parseDuration("x_1h10m05s.m4a"));
    }

    @Test
    public void lengthsThatCannotBeReadGiveMinusOne() {
        // A length with minutes only, like 4m, reads as 4 × 60_000. Names with no length, an empty
        // length, an unknown unit, an overflowing number or null all give -1.
        assertEquals(240_000, RecFileName.parseDuration("memo_4m.m4a"));
        assertEquals(-1, RecFileName.parseDuration("20260104_153012.m4a"));
        assertEquals(-1, RecFileName.parseDuration("my_notes.m4a"));
        assertEquals(-1, RecFileName.parseDuration("memo_.m4a"));
        assertEquals(-1, RecFileName.parseDuration("memo_4x.m4a"));
        assertEquals(-1, RecFileName.parseDuration("memo_99999999999999999999m.m4a"));
        assertEquals(-1, RecFileName.parseDuration(null));
    }

    @Test
    public void typedNamesAreCleaned() {
        // Trims the name, drops the colon and normalises the extension's case. A name that is
        // empty after cleaning, or only an extension, is refused; 120 characters are cut to 80
        // plus the 4 of .m4a.
        assertEquals("my notes.m4a", RecFileName.cleanRename("  my: notes.M4A "));
        assertNull(RecFileName.cleanRename(" /?* "));
        assertNull(RecFileName.cleanRename(".m4a"));
        assertNull(RecFileName.cleanRename(null));
        assertEquals(80 + 4, RecFileName.cleanRename("a".repeat(120)).length());
        // titleOf removes only the final .m4a and leaves the bare .m4a unchanged.
        assertEquals("a.b", RecFileName.titleOf("a.b.m4a"));
        assertEquals(".m4a", RecFileName.titleOf(".m4a"));
    }

    @Test
    public void settingsRoundTripThroughText() {
        RecSettings s = new RecSettings();
        s.autoStart = true;
        s.beeps = false;
        s.hintDismissed = true;
        // The '=', newline and space must come back intact, so toText has to escape them.
        s.folderUri = "content://tree/a=b\nc d";
        RecSettings back = RecSettings.fromText(s.toText());
        assertTrue(back.autoStart);
        assertFalse(back.beeps);
        assertTrue(back.hintDismissed);
        assertEquals(s.folderUri, back.folderUri);
    }

    @Test
    public void settingsTextIsReadStrictly() {
        // Null text gives the defaults: beeps on, auto start off.
        RecSettings d = RecSettings.fromText(null);
        assertTrue(d.beeps);
        assertFalse(d.autoStart);
        // An empty value reads as false rather than as the default. TRUE counts in any case, a
        // value of 1 with a trailing space does not, unknown keys and lines without a key are
        // skipped, and the folder text is kept as written.
        RecSettings s = RecSettings.fromText("beeps=\nautoStart=TRUE\nhint=1 \ncolor=red\n=1\nnoise\nfolder=50%zz");
        assertFalse(s.beeps);
        assertTrue(s.autoStart);
        assertFalse(s.hintDismissed);
        assertEquals("50%zz", s.folderUri);
    }

    @Test
    public void pausedTimeIsLeftOut() {
        RecState st = new RecState();
        // Starts at 1000. A second start, and a resume while recording, are refused.
        assertTrue(st.start(1000));
        assertFalse(st.start(2000));
        assertFalse(st.resume(2000));
        assertTrue(st.pause(4000));
        assertFalse(st.pause(5000));
        // The pause at 4000 froze the elapsed time at 3000, so at 9000 it still reads 3000.
        assertEquals(3000, st.elapsed(9000));
        assertTrue(st.resume(10_000));
        assertEquals(4000, st.elapsed(11_000));
        // 3000 before the pause plus 2000 after the resume gives 5000. A stop when already stopped
        // returns 0.
        assertEquals(5000, st.stop(12_000));
        assertEquals(0, st.stop(13_000));
        assertFalse(st.isActive());
    }

    @Test
    public void clocksTruncateToSeconds() {
        // 59_999 ms is truncated to 59 s. 3_725_000 ms is 1 h 2 m 5 s, and shortClock drops the
        // leading zero from the minutes, so 65 s shows as 1:05.
        assertEquals("00:59", RecState.clock(59_999));
        assertEquals("1:02:05", RecState.clock(3_725_000));
        assertEquals("1:05", RecState.shortClock(65_000));
        assertEquals("1:02:05", RecState.shortClock(3_725_000));
    }
}
