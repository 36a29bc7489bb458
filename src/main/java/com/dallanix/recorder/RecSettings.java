/*
 * Holds four recorder preferences and round-trips them through newline-separated key=value text.
 * toText writes every field, and fromText rebuilds an instance starting from the field defaults.
 * The folder URI is URL-encoded on write and decoded on read, so an '=' or newline inside it
 * cannot split a line.
 */
package com.dallanix.recorder;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * User preferences for the recorder, serialised as {@code key=value} lines.
 *
 * <p>Defaults: beeps on, hint not dismissed, no folder picked yet.
 */
public final class RecSettings {

    /** Auto-start flag. */
    public boolean autoStart = false;

    /** When true, play a short tone on record start/stop. */
    public boolean beeps = true;

    /** Folder URI as a string; empty = none chosen yet. */
    public String folderUri = "";

    /** When true, the hint has been dismissed. */
    public boolean hintDismissed = false;

    /* ---------- copy / serialise ---------- */

    public RecSettings copy() {
        RecSettings s = new RecSettings();
        s.autoStart = autoStart;
        s.beeps = beeps;
        s.folderUri = folderUri;
        s.hintDismissed = hintDismissed;
        return s;
    }

    public String toText() {
        StringBuilder b = new StringBuilder();
        b.append("autoStart=").append(autoStart ? "1" : "0").append('\n');
        b.append("beeps=").append(beeps ? "1" : "0").append('\n');
        b.append("folder=").append(enc(folderUri)).append('\n');
        b.append("hint=").append(hintDismissed ? "1" : "0").append('\n');
        return b.toString();
    }

    public static RecSettings fromText(String body) {
        RecSettings s = new RecSettings();
        if (body == null || body.isEmpty()) return s;
        for (String line : body.split("\n")) {
            int eq = line.indexOf('=');
            // Lines with no '=', or starting with '=', are skipped. Only the first '=' splits, so
            // a value may itself contain '='.
            if (eq <= 0) continue;
            String k = line.substring(0, eq).trim();
            String v = line.substring(eq + 1);
            switch (k) {
                case "autoStart":
                    // Only "1" or "true" in any case read as true. Any other value, including an
                    // empty one, sets false, so "beeps=" turns beeps off despite its true default.
                    // Keys are trimmed but values are not, so "1 " or a trailing carriage return
                    // reads as false.
                    s.autoStart = "1".equals(v) || "true".equalsIgnoreCase(v);
                    break;
                case "beeps":
                    s.beeps = "1".equals(v) || "true".equalsIgnoreCase(v);
                    break;
                case "folder":
                    s.folderUri = dec(v);
                    break;
                case "hint":
                    s.hintDismissed = "1".equals(v) || "true".equalsIgnoreCase(v);
                    break;
                // Unknown keys are ignored, missing keys keep their defaults, and a repeated key
                // keeps its last value.
                default:
            }
        }
        return s;
    }

    private static String enc(String v) {
        if (v == null) return "";
        try {
            return URLEncoder.encode(v, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    private static String dec(String v) {
        if (v == null || v.isEmpty()) return "";
        try {
            return URLDecoder.decode(v, "UTF-8");
        } catch (Exception e) {
            // A malformed percent escape makes decoding fail, and the raw text is kept as the
            // folder URI.
            return v;
        }
    }
}
