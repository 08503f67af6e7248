/*
 * Turns four callbacks into an RxJava Observer that is also its own Disposable. The object itself
 * holds the upstream Disposable: it is set once on subscribe and replaced by the DISPOSED marker
 * on the first terminal signal or on dispose. Exceptions thrown by the callbacks are passed on to
 * onError, or to the global RxJavaPlugins handler after termination, so they never reach the
 * upstream.
 */
package app.flow;

import io.reactivex.Observer;

import io.reactivex.disposables.Disposable;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.concurrent.atomic.AtomicReference;

/**
 * An observer that wraps callbacks in consumers.
 *
 * @param <T> the value type
 */
public final class CallbackObserver<T> extends AtomicReference<Disposable>
        implements Observer<T>, Disposable {

    /**
     * The consumer called with the upstream value via {@link #onNext(Object)}.
     */
    final Consumer<? super T> onNext;

    /**
     * The consumer called with the upstream error via {@link #onError(Throwable)}.
     */
    final Consumer<? super Throwable> onError;

    /**
     * The action called when this observer receives an onComplete signal from upstream.
     */
    final Action onComplete;

    /**
     * The consumer called when this observer is being subscribed.
     */
    final Consumer<? super Disposable> onSubscribe;

    /**
     * Constructs a CallbackObserver with the given functional callbacks.
     *
     * @param onNext       the callback called with the upstream items
     * @param onError      the callback called for an upstream error
     * @param onComplete   the callback called for an upstream completion
     * @param onSubscribe the callback called when this observer is being subscribed
     */
    public CallbackObserver(Consumer<? super T> onNext,
                            Consumer<? super Throwable> onError,
                            Action onComplete,
                            Consumer<? super Disposable> onSubscribe) {
        this.onNext = onNext;
        this.onError = onError;
        this.onComplete = onComplete;
        this.onSubscribe = onSubscribe;
    }

    @Override
    public void onSubscribe(Disposable d) {
        // setOnce refuses a second subscription, and the callback runs only for the first.
        if (DisposableHelper.setOnce(this, d)) {
            try {
                // Passes this rather than d, so the callback can dispose the observer itself.
                onSubscribe.accept(this);
            } catch (Throwable ex) {
                Exceptions.throwIfFatal(ex);
                d.dispose();
                onError(ex);
            }
        }
    }

    @Override
    public void onNext(T t) {
        // Values that arrive after dispose or termination are dropped.
        if (!isDisposed()) {
            try {
                onNext.accept(t);
            } catch (Throwable e) {
                Exceptions.throwIfFatal(e);
                get().dispose();
                onError(e);
            }
        }
    }

    @Override
    public void onError(Throwable t) {
        if (!isDisposed()) {
            // Marking the observer disposed before the consumer runs turns later onNext and
            // onComplete calls into no-ops, and sends a second onError to the global handler.
            lazySet(DisposableHelper.DISPOSED);
            try {
                onError.accept(t);
            } catch (Throwable e) {
                Exceptions.throwIfFatal(e);
                // Reports both the original error and the consumer's failure together.
                RxJavaPlugins.onError(new CompositeException(t, e));
            }
        } else {
            RxJavaPlugins.onError(t);
        }
    }

    @Override
    public void onComplete() {
        if (!isDisposed()) {
            // Terminates before running the action; a failure in it goes to the global handler.
            lazySet(DisposableHelper.DISPOSED);
            try {
                onComplete.run();
            } catch (Throwable e) {
                Exceptions.throwIfFatal(e);
                RxJavaPlugins.onError(e);
            }
        }
    }

    @Override
    public void dispose() {
        // Disposes the held upstream and leaves the DISPOSED marker, so isDisposed becomes true.
        DisposableHelper.dispose(this);
    }

    public boolean isDisposed() {
        return get() == DisposableHelper.DISPOSED;
    }
}
