package zennolor.music.classic;

/**
 * Simple enumeration that denotes a direction.
 */
public enum  Direction {
    /**
     * NONE comes first, so its ordinal is 0.
     */
    NONE,DOWN,UP;
}
