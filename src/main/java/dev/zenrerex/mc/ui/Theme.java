package dev.zenrerex.mc.ui;

import dev.zenrerex.core.project.ClipType;
import dev.zenrerex.core.project.TrackKind;

/**
 * The shared color palette. The whole UI codes against these named tones so the
 * look stays consistent and can be tuned in one place. Colours are 0xAARRGGBB.
 */
public final class Theme {
    private Theme() {}

    // Surfaces — dark panels, one light step apart.
    public static final int BG        = 0xFF141518; // deepest canvas behind UI
    public static final int PANEL     = 0xFF1C1E22; // default panel fill
    public static final int PANEL_2   = 0xFF23252A; // raised panel / toolbar
    public static final int PANEL_3   = 0xFF2B2E34; // button fill
    public static final int HEADER    = 0xFF191A1E; // header bands
    public static final int BORDER    = 0xFF30333A; // hairlines
    public static final int BORDER_LIGHT = 0xFF3D4149; // secondary hairline

    // Text.
    public static final int TEXT      = 0xFFE9EAEC; // primary text
    public static final int TEXT_DIM  = 0xFF9EA1A8; // secondary / hint text
    public static final int TEXT_FAINT = 0xFF6B6F77; // tertiary / disabled

    // Accents.
    public static final int ACCENT    = 0xFF5FCF4B;
    public static final int ACCENT_DARK = 0xFF3E9A30;
    public static final int ACCENT_2  = 0xFF4FB6E8; // secondary accent
    public static final int GOLD      = 0xFFF2C14E;
    public static final int DANGER    = 0xFFE5484D;

    // State tints.
    public static final int HOVER     = 0x18FFFFFF;
    /**
     * Translucent white overlays drawn over a fill: 0x18 is about 9% and 0x28 about 16% opacity.
     */
    public static final int PRESSED   = 0x28FFFFFF;
    public static final int SELECT    = 0xFFFFFFFF; // selection outline

    // Timeline-specific.
    public static final int PLAYHEAD  = 0xFFFF5A5A;
    public static final int SHADOW    = 0x60000000;

    /** Clip tint by type. Fully opaque. */
    public static int clipColor(ClipType t) {
        // No default branch, so a new ClipType constant won't compile until it gets a colour here.
        // A null t throws NullPointerException.
        return switch (t) {
            case VIDEO -> 0xFF3A73C9;
            case AUDIO -> 0xFF2F9A57;
            case IMAGE -> 0xFF2A929C;
            case REPLAY -> 0xFFB0743A;
            case TEXT -> 0xFF9B55C4;
            case ADJUSTMENT -> 0xFF5E6878;
            case COLOR -> 0xFF8A8F99;
        };
    }

    /** Track band tint by kind. Fully opaque. */
    public static int trackColor(TrackKind k) {
        // Exhaustive like clipColor: every TrackKind must have a case. Kinds shared with ClipType
        // use the same colour.
        return switch (k) {
            case VIDEO -> 0xFF3A73C9;
            case REPLAY -> 0xFFB0743A;
            case TEXT -> 0xFF9B55C4;
            case EFFECT -> 0xFF5E6878;
            case AUDIO -> 0xFF2F9A57;
        };
    }

    /** Scales a 0xAARRGGBB colour's alpha by the given factor in [0,1]. */
    public static int alpha(int color, double a) {
        // The factor is clamped to [0,1] and only alpha changes. For example, alpha 0xFF with
        // a=0.5 rounds 127.5 to 128 (0x80).
        int al = (int) Math.round(((color >>> 24) & 0xFF) * Math.max(0.0, Math.min(1.0, a)));
        return (al << 24) | (color & 0x00FFFFFF);
    }

    /** Blend two 0xAARRGGBB colours (t in [0,1]) and keep alpha interpolated. */
    public static int mix(int c1, int c2, double t) {
        // Each channel is interpolated separately and truncated toward zero. For example, mixing
        // 0xFF000000 with 0xFFFFFFFF at t=0.5 gives 0xFF7F7F7F. Alpha uses >>> so the top byte
        // isn't sign-extended.
        int a = (int) (((c1 >>> 24) & 0xFF) + (((c2 >>> 24) & 0xFF) - ((c1 >>> 24) & 0xFF)) * t);
        int r = (int) (((c1 >> 16) & 0xFF) + (((c2 >> 16) & 0xFF) - ((c1 >> 16) & 0xFF)) * t);
        int g = (int) (((c1 >> 8) & 0xFF) + (((c2 >> 8) & 0xFF) - ((c1 >> 8) & 0xFF)) * t);
        int b = (int) ((c1 & 0xFF) + ((c2 & 0xFF) - (c1 & 0xFF)) * t);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /** Lighten a colour towards white by fraction f. */
    public static int brighten(int c, double f) { return mix(c, 0xFFFFFFFF, f) & 0x00FFFFFF | (c & 0xFF000000); }

    /** Darken a colour towards black by fraction f. */
    public static int darken(int c, double f) { return mix(c, 0xFF000000, f) & 0x00FFFFFF | (c & 0xFF000000); }
}
