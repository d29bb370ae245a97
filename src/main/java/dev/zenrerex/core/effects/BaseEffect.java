/*
 * Stores an effect's id, name, category, description and parameter definitions once at
 * construction and returns them through the Effect accessors, leaving apply to subclasses.
 */
package dev.zenrerex.core.effects;

import java.util.List;

/** Holds an effect's metadata; subclasses write {@link #apply}. */
public abstract class BaseEffect implements Effect {
    private final String id, name, category, description;
    private final List<ParamDef> params;

    protected BaseEffect(String id, String name, String category, String description, ParamDef... params) {
        this.id = id;
        this.name = name;
        this.category = category;
        this.description = description;
        // List.of copies the varargs into an unmodifiable list, so later changes to the caller's
        // array don't show through, and a null ParamDef throws NullPointerException.
        this.params = List.of(params);
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String category() {
        return category;
    }

    @Override
    public String description() {
        return description;
    }

    @Override
    public List<ParamDef> params() {
        return params;
    }
}
