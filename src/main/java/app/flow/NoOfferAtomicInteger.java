/*
 * Lets fused-queue subclasses keep state in the inherited integer; their offer always throws
 * UnsupportedOperationException.
 */
package app.flow;

import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.internal.fuseable.QueueDisposable;

/**
 * Base for fused queue values that keep their state in an atomic integer;
 * offering values is not supported.
 */
public abstract class NoOfferAtomicInteger<T> extends AtomicInteger implements QueueDisposable<T> {
    @Override
    public final boolean offer(T value) {
        throw new UnsupportedOperationException("Should not be called");
    }
}
