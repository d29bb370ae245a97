package dev.zenrerex.mc.replay;

/** Options of one replay render. */
public final class RenderOptions {
    /** Build every mesh before drawing (export), instead of within a time budget. */
    public boolean complete;
    public boolean sky = true;
    public boolean entities = true;
    public boolean nameTags = true;
    public boolean hidePlayer;
    public boolean readDepth;
    public boolean particles;
    /** View distance in blocks; 0 picks one from the recording's radius. */
    public double far;
    /**
     * The entity whose model is skipped because the camera is inside it; a negative id is the
     * recording player. The default matches no entity, so nothing is skipped.
     */
    public int insideEntity = Integer.MAX_VALUE;
    /** Drawn after the scene, before read-back; null for none. */
    public Runnable overlay;
}
