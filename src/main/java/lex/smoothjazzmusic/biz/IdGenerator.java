package lex.smoothjazzmusic.biz;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that differ from one call to the next, such as request codes for pending intents.
 */
public final class IdGenerator {
    /**
     * Starts at 1. Past Integer.MAX_VALUE the counter wraps to negative ids.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private IdGenerator() {
    }

    /** A new id on each call, from any thread. */
    public static int nextId() {
        return NEXT_ID.getAndIncrement();
    }
}
