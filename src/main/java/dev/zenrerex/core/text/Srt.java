/*
 * Parses SubRip text into Cue records: read splits the file into blocks separated by blank lines
 * and finds each block's first time line with TIMES. ticks then turns each side of that line into
 * editor ticks through Time.ofMillis.
 */
package dev.zenrerex.core.text;

import dev.zenrerex.core.time.Time;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** SubRip (.srt) subtitles. */
public final class Srt {
    /** One caption; start and end are editor ticks ({@link Time}). */
    public record Cue(long start, long end, String text) {
    }

    private static final Pattern TIMES = Pattern.compile(
            "(\\d+):(\\d{1,2}):(\\d{1,2})[,.](\\d{1,3})\\s*-->\\s*(\\d+):(\\d{1,2}):(\\d{1,2})[,.](\\d{1,3})");

    private Srt() {
    }

    /** Reads the cues in file order; a block without a time line is skipped. */
    public static List<Cue> read(Path file) throws IOException {
        String all = Files.readString(file, StandardCharsets.UTF_8);
        if (all.startsWith("\uFEFF")) all = all.substring(1);
        List<Cue> cues = new ArrayList<>();
        // Line endings become \n first so the blank-line split also works for CRLF and CR files; a
        // line holding only whitespace separates blocks too.
        for (String block : all.replace("\r\n", "\n").replace('\r', '\n').split("\n\\s*\n")) {
            String[] lines = block.strip().split("\n");
            for (int i = 0; i < lines.length; i++) {
                Matcher m = TIMES.matcher(lines[i]);
                if (!m.find()) continue;
                // The cue text is every line after the time line, so the index number and anything
                // else above the time line is dropped.
                String text = String.join("\n", List.of(lines).subList(i + 1, lines.length)).strip();
                cues.add(new Cue(ticks(m, 1), ticks(m, 5), text));
                break;
            }
        }
        return cues;
    }

    private static long ticks(Matcher m, int g) {
        // The fraction is padded to three digits, so "01:02:03,5" gives ((1*60+2)*60+3)*1000 + 500
        // = 3723500 ms, and ",05" means 50 ms.
        String ms = (m.group(g + 3) + "00").substring(0, 3);
        long millis = ((Long.parseLong(m.group(g)) * 60 + Long.parseLong(m.group(g + 1))) * 60
                + Long.parseLong(m.group(g + 2))) * 1000 + Long.parseLong(ms);
        return Time.ofMillis(millis);
    }
}
