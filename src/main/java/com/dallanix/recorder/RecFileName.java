/*
 * Builds recording filenames as a local timestamp, an underscore, a length suffix and ".m4a", and
 * reads the length back from the text after the last underscore. It also cleans user-typed names
 * into the same extension. build joins stamp and lengthSuffix, and parseDuration undoes
 * lengthSuffix, so the two must change together. Every method is static and keeps no state, and
 * each date formatter is created per call.
 */
package com.dallanix.recorder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Filename format:  {@code yyyyMMdd_HHmmss_<length>.m4a}
 * Length suffix:    {@code 00m45s} | {@code 07m31s} | {@code 1h10m05s}  (minutes and seconds always two digits)
 * Example:          {@code 20260104_153012_02m30s.m4a}
 *
 * <p>The duration is stored directly in the name so it can be read back
 * with {@link #parseDuration}.
 */
public final class RecFileName {

    /**
     * Appended by both builders and cleanRename, and stripped case-insensitively from typed names
     * before being re-added.
     */
    public static final String EXT = ".m4a";

    private RecFileName() {
    }

    /* ---------- build ---------- */

    /** {@code yyyyMMdd_HHmmss_07m31s.m4a} from a wall-clock start time + duration. */
    public static String build(Date start, long durationMs) {
        return stamp(start) + "_" + lengthSuffix(durationMs) + EXT;
    }

    /** Same as build(Date,long) but lets the caller pick a timezone. */
    public static String build(Date start, long durationMs, TimeZone tz) {
        // Pattern and locale match stamp, so both overloads give names that parseDuration reads
        // the same way; only the zone differs.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.KOREA);
        f.setTimeZone(tz);
        return f.format(start == null ? new Date(0) : start) + "_" + lengthSuffix(durationMs) + EXT;
    }

    /** Local-time {@code yyyyMMdd_HHmmss}. */
    public static String stamp(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.KOREA);
        return f.format(d == null ? new Date(0) : d);
    }

    /** {@code 45s} → {@code "00m45s"} | {@code 461s} → {@code "07m41s"} | {@code 4205s} → {@code "1h10m05s"}. */
    public static String lengthSuffix(long ms) {
        // Rounds to the nearest second and clamps negatives to zero: 1500 ms gives 2 s, so
        // "00m02s", and -5 ms gives "00m00s".
        long total = Math.round(Math.max(0, ms) / 1000.0);
        long h = total / 3600;
        long m = (total % 3600) / 60;
        long s = total % 60;
        if (h > 0) return h + "h" + two(m) + "m" + two(s) + "s";
        return two(m) + "m" + two(s) + "s";
    }

    /* ---------- parse ---------- */

    /**
     * Pull the duration in milliseconds out of a recording name. Returns -1
     * when the name does not follow {@link #build} format (legacy file etc.).
     *
     * <p>Accepts forms like {@code 2m30s}, {@code 07m31s}, {@code 1h10m05s},
     * {@code 4m0s}, or compact {@code 4m} (assumes 0 seconds).
     */
    public static long parseDuration(String filename) {
        if (filename == null) return -1;
        String n = filename;
        int dot = n.lastIndexOf('.');
        // Only a dot after the first character counts as an extension. The underscore search then
        // runs on what remains, so it finds the length suffix rather than the HHmmss part of the
        // stamp.
        if (dot > 0) n = n.substring(0, dot);
        int us = n.lastIndexOf('_');
        if (us < 0 || us + 1 >= n.length()) return -1;
        String tail = n.substring(us + 1).trim();
        try {
            long h = 0, m = 0, s = 0; boolean any = false;
            // Reads digit runs, each closed by one unit letter. "02m30s" gives m=2 and s=30, so
            // 150000 ms. "notes" fails at once with no digits, and "153012" fails because no unit
            // follows it. A repeated unit keeps its last value.
            for (int i = 0; i < tail.length(); ) {
                StringBuilder num = new StringBuilder();
                while (i < tail.length() && Character.isDigit(tail.charAt(i))) num.append(tail.charAt(i++));
                if (num.length() == 0 || i >= tail.length()) return -1;
                char unit = Character.toLowerCase(tail.charAt(i++));
                long v = Long.parseLong(num.toString());
                if (unit == 'h') h = v;
                else if (unit == 'm') m = v;
                else if (unit == 's') s = v;
                else return -1;
                any = true;
            }
            if (!any) return -1;
            return (h * 3600 + m * 60 + s) * 1000L;
        } catch (NumberFormatException e) {
            // A digit run too long for Long.parseLong lands here and returns -1, like any other
            // malformed name.
            return -1;
        }
    }

    /* ---------- rename clean-up ---------- */

    /**
     * Sanitise a user-supplied display name.
     *
     * <ul>
     *   <li>trims whitespace</li>
     *   <li>replaces characters illegal on every common filesystem ({@code / \ : * ? " < > |})</li>
     *   <li>collapses repeated spaces</li>
     *   <li>caps length at 80 characters</li>
     *   <li>forces the {@code .m4a} extension</li>
     * </ul>
     *
     * @return the cleaned filename, or {@code null} if nothing meaningful remains.
     */
    public static String cleanRename(String userInput) {
        if (userInput == null) return null;
        String n = userInput.trim();
        if (n.isEmpty()) return null;
        // Example: "  my: notes.M4A " becomes "my  notes.M4A" here, collapses to "my notes.M4A",
        // then loses the typed extension to end as "my notes.m4a".
        n = n.replace('/', ' ')
             .replace('\\', ' ')
             .replace(':', ' ')
             .replace('*', ' ')
             .replace('?', ' ')
             .replace('"', ' ')
             .replace('<', ' ')
             .replace('>', ' ')
             .replace('|', ' ')
             .replace('\n', ' ')
             .replace('\r', ' ')
             .trim()
             .replaceAll("\\s+", " ");
        if (n.isEmpty()) return null;
        // strip a typed .m4a (we always add it at the end)
        String lower = n.toLowerCase(Locale.ROOT);
        if (lower.endsWith(EXT)) n = n.substring(0, n.length() - EXT.length()).trim();
        if (n.isEmpty()) return null;
        // The 80-character cap applies before the extension is added, so the result is at most 84
        // characters; the trim after the cut can shorten it further.
        if (n.length() > 80) n = n.substring(0, 80).trim();
        return n + EXT;
    }

    /** Filename without its extension. */
    public static String titleOf(String filename) {
        if (filename == null) return "";
        int dot = filename.lastIndexOf('.');
        // A name whose only dot is its first character keeps that dot, so ".m4a" comes back
        // unchanged; a null name gives an empty string.
        return dot > 0 ? filename.substring(0, dot) : filename;
    }

    private static String two(long v) {
        return v < 10 ? "0" + v : String.valueOf(v);
    }
}
