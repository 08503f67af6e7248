package app.flow;

import observer.StreamObserver;

import disposable.DisposableHandle;

import functions.CompletionAction;
import functions.ValueConsumer;

import disposal.DisposalState;
import errors.CombinedException;
import errors.FatalErrors;
import hooks.ErrorHooks;

import java.util.concurrent.atomic.AtomicReference;

/**
 * An observer that wraps callbacks in consumers.
 *
 * @param <T> the value type
 */
public final class CallbackObserver<T> extends AtomicReference<DisposableHandle>
        implements StreamObserver<T>, DisposableHandle {

    /**
     * The consumer called with the upstream value via {@link #onNext(Object)}.
     */
    final ValueConsumer<? super T> onNext;

    /**
     * The consumer called with the upstream error via {@link #onError(Throwable)}.
     */
    final ValueConsumer<? super Throwable> onError;

    /**
     * The action called when this observer receives an onComplete signal from upstream.
     */
    final CompletionAction onComplete;

    /**
     * The consumer called when this observer is being subscribed.
     */
    final ValueConsumer<? super DisposableHandle> onSubscribe;

    /**
     * Constructs a CallbackObserver with the given functional callbacks.
     *
     * @param onNext       the callback called with the upstream items
     * @param onError      the callback called for an upstream error
     * @param onComplete   the callback called for an upstream completion
     * @param onSubscribe the callback called when this observer is being subscribed
     */
    public CallbackObserver(ValueConsumer<? super T> onNext,
                            ValueConsumer<? super Throwable> onError,
                            CompletionAction onComplete,
                            ValueConsumer<? super DisposableHandle> onSubscribe) {
        this.onNext = onNext;
        this.onError = onError;
        this.onComplete = onComplete;
        this.onSubscribe = onSubscribe;
    }

    @Override
    public void onSubscribe(DisposableHandle d) {
        if (DisposalState.setOnce(this, d)) {
            try {
                onSubscribe.accept(this);
            } catch (Throwable ex) {
                FatalErrors.throwIfFatal(ex);
                d.dispose();
                onError(ex);
            }
        }
    }

    @Override
    public void onNext(T t) {
        if (!isDisposed()) {
            try {
                onNext.accept(t);
            } catch (Throwable e) {
                FatalErrors.throwIfFatal(e);
                get().dispose();
                onError(e);
            }
        }
    }

    @Override
    public void onError(Throwable t) {
        if (!isDisposed()) {
            lazySet(DisposalState.DISPOSED);
            try {
                onError.accept(t);
            } catch (Throwable e) {
                FatalErrors.throwIfFatal(e);
                ErrorHooks.reportError(new CombinedException(t, e));
            }
        } else {
            ErrorHooks.reportError(t);
        }
    }

    @Override
    public void onComplete() {
        if (!isDisposed()) {
            lazySet(DisposalState.DISPOSED);
            try {
                onComplete.run();
            } catch (Throwable e) {
                FatalErrors.throwIfFatal(e);
                ErrorHooks.reportError(e);
            }
        }
    }

    @Override
    public void dispose() {
        DisposalState.dispose(this);
    }

    public boolean isDisposed() {
        return get() == DisposalState.DISPOSED;
    }
}
