/*
 * Hands out unique ints for the whole process from one static atomic counter, so callers on
 * different threads never receive the same value.
 */
package com.velvevex.sidhumoosewala;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call returns a new, larger number (1, 2, 3, ...), so no
 * two PendingIntents made in one run replace each other.
 */
public final class AndromoIdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private AndromoIdGenerator() {
    }

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
