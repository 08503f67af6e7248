/*
 * Drives CallbackObserver, whose arguments are onNext, onError, onComplete and onSubscribe, and
 * records the calls in seen. The first test checks the order of normal and error signals, and that
 * the observer reports itself disposed after a terminal signal. The second installs an
 * RxJavaPlugins error handler to catch what a throwing callback cannot deliver downstream.
 */
package app.flow;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.subjects.PublishSubject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** CallbackObserver hands each signal of an Observable to its callbacks. */
public class CallbackObserverTest {
    private final List<Object> seen = new ArrayList<>();

    @Test
    public void handsOnItemsCompletionAndErrorThenDisposes() {
        CallbackObserver<Integer> items = new CallbackObserver<>(seen::add, seen::add,
                () -> seen.add("done"), d -> seen.add("subscribed"));
        Observable.just(1, 2).subscribe(items);
        assertEquals(Arrays.asList("subscribed", 1, 2, "done"), seen);
        assertTrue(items.isDisposed());

        seen.clear();
        IllegalStateException failure = new IllegalStateException("down");
        CallbackObserver<Integer> errors = new CallbackObserver<>(seen::add, seen::add,
                () -> seen.add("done"), d -> { });
        Observable.<Integer>error(failure).subscribe(errors);
        // onComplete is not called after an error, and the error object itself is passed on.
        assertEquals(Arrays.asList(failure), seen);
        assertTrue(errors.isDisposed());
    }

    @Test
    public void failingCallbacksEndTheStreamOrGoToThePluginHandler() {
        List<Throwable> undelivered = new ArrayList<>();
        RxJavaPlugins.setErrorHandler(undelivered::add);
        try {
            RuntimeException itemFailure = new RuntimeException("item");
            PublishSubject<Integer> subject = PublishSubject.create();
            subject.subscribe(new CallbackObserver<Integer>(i -> {
                throw itemFailure;
            }, seen::add, () -> seen.add("done"), d -> { }));
            subject.onNext(1);
            // A throwing onNext disposes the upstream, so the subject loses its only observer. The
            // exception goes to the observer's own onError, and "done" is never added.
            assertFalse(subject.hasObservers());
            assertEquals(Arrays.asList(itemFailure), seen);

            RuntimeException upstream = new RuntimeException("upstream");
            RuntimeException handlerFailure = new RuntimeException("handler");
            Observable.<Integer>error(upstream).subscribe(new CallbackObserver<Integer>(seen::add, e -> {
                throw handlerFailure;
            }, () -> { }, d -> { }));
            // When onError itself throws, both errors reach the plugin handler together as a
            // CompositeException, unwrapped.
            assertEquals(Arrays.asList(upstream, handlerFailure),
                    ((CompositeException) undelivered.get(0)).getExceptions());

            RuntimeException completeFailure = new RuntimeException("complete");
            Observable.<Integer>empty().subscribe(new CallbackObserver<Integer>(seen::add, seen::add, () -> {
                throw completeFailure;
            }, d -> { }));
            // A plain exception from onComplete reaches the handler wrapped, so its cause is
            // compared. The size of 2 shows the onNext failure never went there.
            assertSame(completeFailure, undelivered.get(1).getCause());
            assertEquals(2, undelivered.size());
        } finally {
            // Resetting removes the handler so that other tests get RxJava's default behaviour.
            RxJavaPlugins.reset();
        }
    }
}
