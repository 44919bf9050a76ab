package lex.smoothjazzmusic.biz;

/**
 * Null-safe equality for comparing playlist fields one by one.
 */
public final class EqualityUtils {

    private EqualityUtils() {
    }

    /**
     * True when both are null, or both are the same object, or a equals b.
     */
    public static boolean areEqual(Object a, Object b) {
        // a == b covers two nulls and the same object. A null a is never dereferenced.
        return a == b || (a != null && a.equals(b));
    }
}
