/*
 * Turns SRT, WebVTT and ASS/SSA subtitle text into SubtitleEntry lists with start and end in
 * milliseconds and plain text. The two parse entry points pick a format by file extension or by
 * MIME substring, fall back to SRT for anything else, and return an empty list on any exception.
 * Each format reader scans line by line, buffers one cue, converts its timing with a
 * format-specific pattern and strips HTML-style tags; only the ASS reader sorts its result by
 * start time.
 */
package com.zalretra.wawanplayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SubtitleParser {

    public static class SubtitleEntry {
        public long startMs;
        public long endMs;
        public String text;

        public SubtitleEntry(long startMs, long endMs, String text) {
            this.startMs = startMs;
            this.endMs   = endMs;
            this.text    = text;
        }
    }

    /**
     * Try-with-resources closes the file stream after parsing, and extension matching is
     * case-insensitive, so "Movie.SRT" and "a.Ass" are recognized.
     */
    public static List<SubtitleEntry> parse(File file) {
        try (InputStream is = new FileInputStream(file)) {
            String name = file.getName().toLowerCase();
            if (name.endsWith(".ass") || name.endsWith(".ssa")) {
                return parseASS(is);
            } else if (name.endsWith(".vtt")) {
                return parseVTT(is);
            } else {
                return parseSRT(is);
            }
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * The stream is not closed here, so the caller keeps ownership of it; a null MIME type falls
     * through to SRT.
     */
    public static List<SubtitleEntry> parse(InputStream is, String mime) {
        try {
            if (mime != null && (mime.contains("ass") || mime.contains("ssa"))) {
                return parseASS(is);
            } else if (mime != null && mime.contains("vtt")) {
                return parseVTT(is);
            } else {
                return parseSRT(is);
            }
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    // ========== SRT ==========
    private static List<SubtitleEntry> parseSRT(InputStream is) throws Exception {
        List<SubtitleEntry> entries = new ArrayList<>();
        BufferedReader br = new BufferedReader(new InputStreamReader(is, detectCharset(is)));
        String line;
        String timeLine = null;
        StringBuilder textBuf = new StringBuilder();
        // inEntry turns true on a numeric index line and false on each blank line, so a cue is
        // kept only if it had an index, a timing line and at least one text line.
        boolean inEntry = false;

        while ((line = br.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                if (inEntry && timeLine != null && textBuf.length() > 0) {
                    long[] times = parseSRTTime(timeLine);
                    if (times != null) {
                        entries.add(new SubtitleEntry(times[0], times[1], stripTags(textBuf.toString().trim())));
                    }
                }
                timeLine = null;
                textBuf = new StringBuilder();
                inEntry = false;
            } else if (!inEntry && line.matches("^\\uFEFF?\\d+$")) {
                inEntry = true;
            } else if (inEntry && timeLine == null && line.contains("-->")) {
                timeLine = line;
            } else if (inEntry && timeLine != null) {
                if (textBuf.length() > 0) textBuf.append("\n");
                textBuf.append(line);
            }
        }
        if (timeLine != null && textBuf.length() > 0) {
            long[] times = parseSRTTime(timeLine);
            if (times != null) entries.add(new SubtitleEntry(times[0], times[1], stripTags(textBuf.toString().trim())));
        }
        return entries;
    }

    /**
     * A comma or a dot is accepted before the milliseconds, and find lets settings follow the end
     * time; for 00:01:23,456, toMs gives 1*60000 + 23*1000 + 456 = 83456 ms.
     */
    private static long[] parseSRTTime(String line) {
        // format: 00:01:23,456 --> 00:01:25,789
        Pattern p = Pattern.compile("(\\d{2}):(\\d{2}):(\\d{2})[,\\.](\\d{3})\\s*-->\\s*(\\d{2}):(\\d{2}):(\\d{2})[,\\.](\\d{3})");
        Matcher m = p.matcher(line);
        // A non-matching timing line returns null, and the caller then drops the whole cue.
        if (!m.find()) return null;
        long start = toMs(m.group(1), m.group(2), m.group(3), m.group(4));
        long end   = toMs(m.group(5), m.group(6), m.group(7), m.group(8));
        return new long[]{start, end};
    }

    // ========== VTT ==========
    private static List<SubtitleEntry> parseVTT(InputStream is) throws Exception {
        List<SubtitleEntry> entries = new ArrayList<>();
        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        String line;
        String timeLine = null;
        StringBuilder textBuf = new StringBuilder();

        while ((line = br.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                if (timeLine != null && textBuf.length() > 0) {
                    long[] times = parseVTTTime(timeLine);
                    if (times != null) entries.add(new SubtitleEntry(times[0], times[1], stripTags(textBuf.toString().trim())));
                }
                timeLine = null;
                textBuf = new StringBuilder();
            } else if (line.startsWith("WEBVTT") || line.startsWith("NOTE")) {
                // skip
            } else if (line.contains("-->")) {
                // Any line containing "-->" replaces the timing line, while non-empty lines seen
                // before a timing line, such as cue identifiers, are ignored because timeLine is
                // still null.
                timeLine = line;
            } else if (timeLine != null) {
                if (textBuf.length() > 0) textBuf.append("\n");
                textBuf.append(line);
            }
        }
        if (timeLine != null && textBuf.length() > 0) {
            long[] times = parseVTTTime(timeLine);
            if (times != null) entries.add(new SubtitleEntry(times[0], times[1], stripTags(textBuf.toString().trim())));
        }
        return entries;
    }

    /**
     * Hours are optional and may have any number of digits; for 01:23.456 the hour group is null,
     * so vttGroupToMs computes 0 + 1*60000 + 23*1000 + 456 = 83456 ms.
     */
    private static long[] parseVTTTime(String line) {
        // format: 00:01:23.456 --> 00:01:25.789 or 01:23.456 --> 01:25.789
        Pattern p = Pattern.compile("(?:(\\d+):)?(\\d{2}):(\\d{2})\\.(\\d{3})\\s*-->\\s*(?:(\\d+):)?(\\d{2}):(\\d{2})\\.(\\d{3})");
        Matcher m = p.matcher(line);
        if (!m.find()) return null;
        long start = vttGroupToMs(m.group(1), m.group(2), m.group(3), m.group(4));
        long end   = vttGroupToMs(m.group(5), m.group(6), m.group(7), m.group(8));
        return new long[]{start, end};
    }

    private static long vttGroupToMs(String h, String m, String s, String ms) {
        long hours = h != null ? Long.parseLong(h) : 0;
        return hours * 3600000L + Long.parseLong(m) * 60000L + Long.parseLong(s) * 1000L + Long.parseLong(ms);
    }

    // ========== ASS/SSA ==========
    private static List<SubtitleEntry> parseASS(InputStream is) throws Exception {
        List<SubtitleEntry> entries = new ArrayList<>();
        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        String line;
        boolean inEvents = false;
        // These defaults fit the ten-field Events layout (Layer, Start, End, Style, Name, MarginL,
        // MarginR, MarginV, Effect, Text) and apply when no Format line comes before the dialogue
        // lines.
        int idxStart = 1, idxEnd = 2, idxText = 9;

        while ((line = br.readLine()) != null) {
            line = line.trim();
            if (line.equalsIgnoreCase("[Events]")) {
                inEvents = true;
                continue;
            }
            // The [Events] header itself was handled above, so this stops at the next section
            // header after it.
            if (line.startsWith("[") && inEvents) break; // section lain

            if (inEvents) {
                if (line.startsWith("Format:")) {
                    String[] parts = line.substring(7).split(",");
                    for (int i = 0; i < parts.length; i++) {
                        String p = parts[i].trim();
                        if (p.equalsIgnoreCase("Start")) idxStart = i;
                        if (p.equalsIgnoreCase("End"))   idxEnd   = i;
                        if (p.equalsIgnoreCase("Text"))  idxText  = i;
                    }
                } else if (line.startsWith("Dialogue:")) {
                    String data = line.substring(9);
                    // Limiting the split to idxText + 1 pieces keeps commas inside the dialogue
                    // text in its last piece; lines with too few fields are skipped.
                    String[] parts = data.split(",", idxText + 1);
                    if (parts.length > idxText) {
                        long start = parseASSTime(parts[idxStart].trim());
                        long end   = parseASSTime(parts[idxEnd].trim());
                        // Override blocks in braces are removed and both \N and \n become real
                        // line breaks before HTML-style tags are stripped; a line left empty is
                        // not added.
                        String text = parts[idxText].trim()
                            .replaceAll("\\{[^}]*\\}", "")  // hapus ASS tags
                            .replace("\\N", "\n")
                            .replace("\\n", "\n");
                        text = stripTags(text);
                        if (!text.isEmpty()) {
                            entries.add(new SubtitleEntry(start, end, text));
                        }
                    }
                }
            }
        }
        // Sort by start time
        entries.sort((a, b) -> Long.compare(a.startMs, b.startMs));
        return entries;
    }

    /**
     * Centisecond timestamps: "0:01:23.45" splits into 0, 01, 23, 45, giving 60000 + 23000 + 450 =
     * 83450 ms, while fewer than four parts or a non-numeric part yields 0.
     */
    private static long parseASSTime(String t) {
        // format: 0:01:23.45
        try {
            String[] parts = t.split("[:,.]");
            if (parts.length < 4) return 0;
            long h  = Long.parseLong(parts[0]);
            long m  = Long.parseLong(parts[1]);
            long s  = Long.parseLong(parts[2]);
            long cs = Long.parseLong(parts[3]);
            return h * 3600000L + m * 60000L + s * 1000L + cs * 10L;
        } catch (Exception e) { return 0; }
    }

    // ========== Utils ==========
    private static long toMs(String h, String m, String s, String ms) {
        return Long.parseLong(h) * 3600000L
             + Long.parseLong(m) * 60000L
             + Long.parseLong(s) * 1000L
             + Long.parseLong(ms);
    }

    private static String stripTags(String text) {
        return text.replaceAll("<[^>]+>", "").trim();
    }

    /**
     * Ignores the stream and reads nothing from it, so the reader built on the same stream still
     * starts at the first byte.
     */
    private static Charset detectCharset(InputStream is) {
        // Selalu UTF-8
        return StandardCharsets.UTF_8;
    }
}
