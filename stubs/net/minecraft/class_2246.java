// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** Blocks, registered by id; grass has the snowy property and the logs an axis. */
public final class class_2246 {
    public static final class_2248 field_10124 = add("air");
    public static final class_2248 field_9975 = add("oak_planks");
    /**
     * Blocks added with no property have one state only. In the game chest, door, leaves, pane,
     * lantern, tnt, water and lava carry properties such as facing or level.
     */
    public static final class_2248 field_10034 = add("chest");
    public static final class_2248 field_10056 = add("stone_bricks");
    public static final class_2248 field_10075 = add("bricks");
    public static final class_2248 field_10102 = add("sand");
    public static final class_2248 field_10161 = add("spruce_planks");
    public static final class_2248 field_10171 = add("glowstone");
    public static final class_2248 field_10201 = add("diamond_block");
    public static final class_2248 field_10205 = add("gold_block");
    public static final class_2248 field_10219 = add("grass_block", class_2741.field_12512);
    public static final class_2248 field_10255 = add("gravel");
    public static final class_2248 field_10285 = add("glass_pane");
    public static final class_2248 field_10336 = add("lava");
    public static final class_2248 field_10340 = add("stone");
    public static final class_2248 field_10375 = add("tnt");
    public static final class_2248 field_10382 = add("water");
    public static final class_2248 field_10431 = add("oak_log", class_2741.field_12496);
    public static final class_2248 field_10436 = add("spruce_log", class_2741.field_12496);
    public static final class_2248 field_10445 = add("cobblestone");
    public static final class_2248 field_10503 = add("oak_leaves");
    public static final class_2248 field_10563 = add("oak_door");
    public static final class_2248 field_10566 = add("dirt");
    public static final class_2248 field_16541 = add("lantern");
    public static final class_2248 field_9987 = add("bedrock");

    private static class_2248 add(String path, class_2769<?>... properties) {
        return class_7923.field_41175.add(path, new class_2248(properties));
    }
}
