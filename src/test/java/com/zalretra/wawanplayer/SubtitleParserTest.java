/*
 * Checks that SubtitleParser turns SRT, WebVTT and ASS/SSA text into timed entries, picking the
 * format from a file's extension or a stream's MIME type. Each test flattens the parsed list with
 * dump into "start-end text|" pieces, so order, times and text are compared in one assertEquals.
 * Streams are built by text from UTF-8 bytes.
 */
package com.zalretra.wawanplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

public class SubtitleParserTest {

    /**
     * Keeps list order. An empty list gives "", which is how these tests assert that nothing was
     * parsed.
     */
    static String dump(List<SubtitleParser.SubtitleEntry> entries) {
        StringBuilder sb = new StringBuilder();
        for (SubtitleParser.SubtitleEntry e : entries) sb.append(e.startMs).append('-').append(e.endMs).append(' ').append(e.text).append('|');
        return sb.toString();
    }

    /**
     * Feeds the parser raw UTF-8 bytes, so a leading byte-order mark reaches it as real bytes.
     */
    static InputStream text(String s) { return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)); }

    @Test public void parsesAFileByItsExtension() throws Exception {
        assertEquals("1000-3000 Hello there|5000-8000 Second line|",
                dump(SubtitleParser.parse(PlayerTestBase.media("cues.srt", "a.srt"))));
        // The upper-case ".VTT" is still read as WebVTT. 3605000 ms is 1 h 0 min 5 s.
        assertEquals("1000-3000 Hello\nthere|3605000-3608500 Late line|",
                dump(SubtitleParser.parse(PlayerTestBase.media("cues.vtt", "a.VTT"))));
        // Events are sorted by start, fields follow the Format line, commas stay in the text,
        // and a later section ends the events.
        String ass = "1000-3000 First|5500-8000 Second\nline, with comma|";
        assertEquals(ass, dump(SubtitleParser.parse(PlayerTestBase.media("cues.ass", "a.ass"))));
        assertEquals(ass, dump(SubtitleParser.parse(PlayerTestBase.media("cues.ass", "a.ssa"))));
        // Any other extension is read as SRT.
        assertEquals("", dump(SubtitleParser.parse(PlayerTestBase.media("cues.vtt", "a.txt"))));
        // A missing file gives an empty list rather than an exception.
        assertEquals(0, SubtitleParser.parse(new File("/no/such/file.srt")).size());
    }

    @Test public void parsesAStreamByItsMimeType() throws Exception {
        String vtt = "WEBVTT\n\n00:02.500 --> 00:04.000\nHi\n";
        // "00:02.500" has no hour field, and it still parses to 2500 ms.
        assertEquals("2500-4000 Hi|", dump(SubtitleParser.parse(text(vtt), "text/vtt")));
        String ass = "[Events]\nDialogue: 0,0:00:01.00,0:00:02.00,Default,,0,0,0,,A, b\n";
        assertEquals("1000-2000 A, b|", dump(SubtitleParser.parse(text(ass), "text/x-ssa")));
        // With a null MIME type, valid WebVTT text yields no entries.
        assertEquals("", dump(SubtitleParser.parse(text(vtt), null)));
        // Many editors begin a UTF-8 file with a byte-order mark.
        String srt = "\uFEFF1\n00:00:01,000 --> 00:00:02,000\nA\n";
        assertEquals("1000-2000 A|", dump(SubtitleParser.parse(text(srt), "application/x-subrip")));
        // This stream fails on its first read. The parser must return an empty list instead of
        // throwing.
        InputStream broken = new InputStream() {
            @Override public int read() throws IOException { throw new IOException("gone"); }
        };
        assertTrue(SubtitleParser.parse(broken, "text/vtt").isEmpty());
    }

    @Test public void srtDropsCuesWithoutTimingAndKeepsTheLastOne() {
        // Cue 1 has no timing line and is dropped. The "X1:10" after cue 2's times is ignored. Cue
        // 3 uses '.' before the milliseconds (1 h 2 min 3.004 s = 3723004 ms), has no trailing
        // blank line and loses its font tags.
        String srt = "1\nno timing here\nlost\n\n2\n00:00:01,500 --> 00:00:02,000 X1:10\nkept\n\n"
                + "3\n01:02:03.004 --> 01:02:04,005\n<font color=red>last</font>";
        assertEquals("1500-2000 kept|3723004-3724005 last|",
                dump(SubtitleParser.parse(text(srt), "application/x-subrip")));
    }

    @Test public void assReadsAMalformedTimeAsZero() {
        // "bad" as a start time becomes 0. The second Dialogue line has too few fields and yields
        // nothing.
        String ass = "[Events]\nDialogue: 0,bad,0:00:02.00,Default,,0,0,0,,Text\nDialogue: 0,0:00:01.00\n";
        assertEquals("0-2000 Text|", dump(SubtitleParser.parse(text(ass), "text/x-ass")));
    }
}
