/*
 * Hands out increasing request codes from one process-wide counter.
 */
package com.MivaRia;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, new on every call, so two intents that differ only in their
 * extras never resolve to one PendingIntent.
 */
public final class RequestCodes {

	private static final AtomicInteger NEXT = new AtomicInteger(1);

	public static int next() {
		// Atomic, so callers on several threads get distinct codes; the first code is 1.
		return NEXT.getAndIncrement();
	}
}
