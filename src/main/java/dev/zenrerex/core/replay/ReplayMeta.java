package dev.zenrerex.core.replay;

/** The recording header. */
public final class ReplayMeta {

    /**
     * Gson keeps these initializers for fields absent from meta.json.
     */
    public int formatVersion = ReplayFormat.VERSION;
    public String minecraftVersion = "";
    public String modVersion = "";
    public long created = System.currentTimeMillis();
    /**
     * Zero or less means unknown; load then fills it from the last event tick.
     */
    public int durationTicks;
    public int radius = 64;
    public String dimension = "minecraft:overworld";
    public int bottomY = -64;
    public int height = 384;
    /** Entity id of the recorded player's avatar. */
    public int playerEntityId = -1;
    public String playerName = "";
    public String playerUuid = "";
    public boolean multiplayer;
    public String mode = "REPLAY";
    /** A video recorded alongside, or null. */
    public String videoFile;
    /** The replay tick at the video's first frame — the sync anchor. */
    public double videoStartTick;
    /** The player's position at recording start. */
    public double startX, startY, startZ;
    public boolean darkened;
    public boolean hasSkyLight = true;
    public String notes = "";
}
