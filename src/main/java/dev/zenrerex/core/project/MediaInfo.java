/*
 * Stores a media file's probed properties as plain fields, and copy makes a field-by-field
 * duplicate.
 */
package dev.zenrerex.core.project;

/** Probe results cached on the media item. */
public final class MediaInfo {
    public long duration;          // ticks
    public boolean hasVideo;
    public boolean hasAudio;
    public int width, height;
    public double fps;
    public String videoCodec = "";
    public String audioCodec = "";
    public int audioChannels;
    public int sampleRate;
    public String container = "";
    public long fileSize;
    /** File mtime seen at probe time. */
    public long lastModified;
    public long bitRate;

    /**
     * All fourteen fields are copied here, so a field added to the class must also be added to
     * this method.
     */
    public MediaInfo copy() {
        MediaInfo m = new MediaInfo();
        m.duration = duration; m.hasVideo = hasVideo; m.hasAudio = hasAudio;
        m.width = width; m.height = height; m.fps = fps;
        m.videoCodec = videoCodec; m.audioCodec = audioCodec;
        m.audioChannels = audioChannels; m.sampleRate = sampleRate;
        m.container = container; m.fileSize = fileSize; m.lastModified = lastModified;
        m.bitRate = bitRate;
        return m;
    }
}
