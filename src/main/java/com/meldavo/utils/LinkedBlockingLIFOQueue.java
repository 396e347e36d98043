package com.meldavo.utils;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/** A blocking queue that hands out the newest element first (last in, first out). */
public class LinkedBlockingLIFOQueue<E> extends LinkedBlockingDeque<E> {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean add(E e) {
		// take and poll read the head, so inserting at the head hands out the newest element
		// first.
		addFirst(e);
		return true;
	}

	@Override
	public boolean offer(E e) {
		// The timed and blocking variants below also insert at the head, so all insertion routes
		// keep LIFO order.
		return offerFirst(e);
	}

	@Override
	public boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {
		return offerFirst(e, timeout, unit);
	}

	@Override
	public void put(E e) throws InterruptedException {
		putFirst(e);
	}
}
