package dev.zenrerex.core.project;

/** Track kind. Audio tracks hold audio clips; the rest hold visual clips. */
public enum TrackKind {
    VIDEO("V"), REPLAY("R"), TEXT("T"), EFFECT("FX"), AUDIO("A");

    public final String prefix;

    TrackKind(String prefix) { this.prefix = prefix; }

    public boolean visual() { return this != AUDIO; }

    /** Whether a clip type may live on this track kind. */
    public boolean accepts(ClipType t) {
        // VIDEO takes any visual clip type. Every other kind takes exactly one type.
        return switch (this) {
            case VIDEO -> t.visual();
            case REPLAY -> t == ClipType.REPLAY;
            case TEXT -> t == ClipType.TEXT;
            case EFFECT -> t == ClipType.ADJUSTMENT;
            case AUDIO -> t == ClipType.AUDIO;
        };
    }

    public static TrackKind defaultFor(ClipType t) {
        return switch (t) {
            case AUDIO -> AUDIO;
            case REPLAY -> REPLAY;
            case TEXT -> TEXT;
            case ADJUSTMENT -> EFFECT;
            // Any other clip type goes to VIDEO.
            default -> VIDEO;
        };
    }
}
