/*
 * Loads a 3D colour lookup table from a .cube text file and maps RGB triples through it with
 * trilinear interpolation. parseCube reads header keywords and data rows into a flat float array,
 * checks the entry count and records the input domain. map then normalises each channel into that
 * domain, finds the surrounding lattice cell and blends its eight corners. No shown method changes
 * a Lut3D after parseCube returns it.
 */
package dev.zenrerex.core.effects;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/** A 3D colour lookup table parsed from a {@code .cube} file, sampled trilinearly. */
public final class Lut3D {
    public final int size;
    /**
     * Red varies fastest, then green, then blue, matching the order in which parseCube stores the
     * file's rows.
     */
    private final float[] data; // size^3 * 3 : entry[(b*size + g)*size + r] * 3 + c
    /**
     * Defaults to 0..1 per channel and is overwritten with the file's DOMAIN_MIN and DOMAIN_MAX
     * values by parseCube.
     */
    private final float[] domainMin = {0, 0, 0};
    private final float[] domainMax = {1, 1, 1};

    private Lut3D(int size, float[] data) {
        this.size = size;
        this.data = data;
    }

    /**
     * Skips blank lines, # comments, TITLE and unrecognised keyword lines. It raises IOException
     * for 1D tables, sizes outside 2..256, data before the size line, surplus or missing rows, and
     * unparsable numbers.
     */
    public static Lut3D parseCube(Path file) throws IOException {
        int size = -1;
        float[] data = null;
        int idx = 0;
        float[] dmin = {0, 0, 0}, dmax = {1, 1, 1};
        try (BufferedReader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String up = line.toUpperCase(Locale.ROOT);
                if (up.startsWith("TITLE")) continue;
                if (up.startsWith("LUT_1D_SIZE")) throw new IOException("1D LUTs are not supported (use a 3D .cube)");
                if (up.startsWith("LUT_3D_SIZE")) {
                    size = Integer.parseInt(line.split("\\s+")[1]);
                    if (size < 2 || size > 256) throw new IOException("Unsupported LUT size " + size);
                    // Allocates size³ × 3 floats, for example 107,811 for a 33-point table.
                    data = new float[size * size * size * 3];
                    continue;
                }
                if (up.startsWith("DOMAIN_MIN")) {
                    String[] s = line.split("\\s+");
                    for (int i = 0; i < 3; i++) dmin[i] = Float.parseFloat(s[i + 1]);
                    continue;
                }
                if (up.startsWith("DOMAIN_MAX")) {
                    String[] s = line.split("\\s+");
                    for (int i = 0; i < 3; i++) dmax[i] = Float.parseFloat(s[i + 1]);
                    continue;
                }
                // Any other line starting with a letter is treated as a keyword; lines starting
                // with anything else are data rows.
                if (Character.isLetter(line.charAt(0))) continue; // unknown keyword
                if (data == null) throw new IOException("LUT data before LUT_3D_SIZE");
                String[] s = line.split("\\s+");
                // Rows with fewer than three values are ignored, and values beyond the third are
                // not read.
                if (s.length < 3) continue;
                if (idx + 3 > data.length) throw new IOException("Too many LUT entries");
                data[idx++] = Float.parseFloat(s[0]);
                data[idx++] = Float.parseFloat(s[1]);
                data[idx++] = Float.parseFloat(s[2]);
            }
        } catch (NumberFormatException e) {
            throw new IOException("Malformed .cube file: " + e.getMessage());
        }
        // The number of rows read must match the declared size exactly.
        if (data == null || idx != data.length)
            throw new IOException("Incomplete .cube file");
        Lut3D lut = new Lut3D(size, data);
        System.arraycopy(dmin, 0, lut.domainMin, 0, 3);
        System.arraycopy(dmax, 0, lut.domainMax, 0, 3);
        return lut;
    }

    /** Map an RGB triple through the LUT (trilinear), writing the result into {@code out}. */
    public void map(float r, float g, float b, float[] out) {
        // Each channel is clamped into the domain and scaled to lattice coordinates; with size 33,
        // an input of 0.5 gives 16.0.
        float fr = norm(r, 0) * (size - 1);
        float fg = norm(g, 1) * (size - 1);
        float fb = norm(b, 2) * (size - 1);
        int r0 = (int) fr, g0 = (int) fg, b0 = (int) fb;
        // Upper indices are capped at the last lattice point. An input at the domain maximum
        // therefore reads a single point with weight 0 on the capped neighbour.
        int r1 = Math.min(size - 1, r0 + 1), g1 = Math.min(size - 1, g0 + 1), b1 = Math.min(size - 1, b0 + 1);
        float dr = fr - r0, dg = fg - g0, db = fb - b0;
        // For each output channel, interpolates along red, then green, then blue; out must hold at
        // least three floats.
        for (int c = 0; c < 3; c++) {
            float c000 = at(r0, g0, b0, c), c100 = at(r1, g0, b0, c), c010 = at(r0, g1, b0, c), c110 = at(r1, g1, b0, c);
            float c001 = at(r0, g0, b1, c), c101 = at(r1, g0, b1, c), c011 = at(r0, g1, b1, c), c111 = at(r1, g1, b1, c);
            float c00 = c000 + (c100 - c000) * dr;
            float c10 = c010 + (c110 - c010) * dr;
            float c01 = c001 + (c101 - c001) * dr;
            float c11 = c011 + (c111 - c011) * dr;
            float c0 = c00 + (c10 - c00) * dg;
            float c1 = c01 + (c11 - c01) * dg;
            out[c] = c0 + (c1 - c0) * db;
        }
    }

    /**
     * Values outside the domain clamp to its ends.
     */
    private float norm(float v, int ch) {
        float n = (v - domainMin[ch]) / (domainMax[ch] - domainMin[ch]);
        return n < 0 ? 0 : (n > 1 ? 1 : n);
    }

    private float at(int r, int g, int b, int c) {
        return data[((b * size + g) * size + r) * 3 + c];
    }
}
