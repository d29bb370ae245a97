/*
 * Four media kinds; visual is true for all of them except AUDIO.
 */
package dev.zenrerex.core.project;

public enum MediaKind {
    VIDEO, AUDIO, IMAGE, REPLAY;

    public boolean visual() { return this != AUDIO; }
}
