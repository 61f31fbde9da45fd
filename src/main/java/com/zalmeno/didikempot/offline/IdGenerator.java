/*
 * Returns increasing ints from one atomic counter, so concurrent callers get distinct values; the
 * first call returns 1.
 */
package com.zalmeno.didikempot.offline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique within the process, e.g. PendingIntent request codes.
 */
public class IdGenerator {
	private static final AtomicInteger lastId = new AtomicInteger();

	public static int next() {
		return lastId.incrementAndGet();
	}
}
