/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package org.bukkit;

/** Player statistics, a few of each type. */
public enum Statistic {
    JUMP(Type.UNTYPED),
    PLAY_ONE_MINUTE(Type.UNTYPED),
    MINE_BLOCK(Type.BLOCK),
    USE_ITEM(Type.ITEM),
    KILL_ENTITY(Type.ENTITY);

    private final Type type;

    Statistic(final Type type) {
        this.type = type;
    }

    public Type getType() {
        return this.type;
    }

    /** What a statistic is counted per. */
    public enum Type {
        UNTYPED,
        ITEM,
        BLOCK,
        ENTITY
    }
}
