package dev.zenrerex.core.project;

public enum ClipType {
    VIDEO,       // video media clip
    AUDIO,       // audio-only clip
    IMAGE,       // still image clip
    REPLAY,      // replay clip + camera rig
    TEXT,        // text card
    ADJUSTMENT,  // effect stack, no source
    COLOR;       // solid color generator

    /**
     * TEXT, ADJUSTMENT and COLOR count as visual too.
     */
    public boolean visual() { return this != AUDIO; }
    public boolean hasSource() { return this == VIDEO || this == AUDIO || this == REPLAY; }

    /**
     * No default branch: a new MediaKind constant fails to compile here until it is mapped.
     */
    public static ClipType forMedia(MediaKind k) {
        return switch (k) {
            case VIDEO -> VIDEO;
            case AUDIO -> AUDIO;
            case IMAGE -> IMAGE;
            case REPLAY -> REPLAY;
        };
    }
}
