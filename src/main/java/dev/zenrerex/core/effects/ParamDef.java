/*
 * Describes one numeric effect setting: its key, label, range, default and display unit.
 */
package dev.zenrerex.core.effects;

/** Declares one tunable effect parameter. */
public record ParamDef(String key, String label, double min, double max, double def, String unit) {
    /**
     * The overload without a unit stores an empty string.
     */
    public static ParamDef of(String key, String label, double min, double max, double def) {
        return new ParamDef(key, label, min, max, def, "");
    }
    public static ParamDef of(String key, String label, double min, double max, double def, String unit) {
        return new ParamDef(key, label, min, max, def, unit);
    }
    /**
     * Limits v to min..max, so 5 with a range of 0..4 gives 4.
     */
    public double clamp(double v) { return Math.max(min, Math.min(max, v)); }
}
