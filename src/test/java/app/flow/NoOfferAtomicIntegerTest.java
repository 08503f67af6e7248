/*
 * Defines a minimal one-value fused queue on NoOfferAtomicInteger. It checks that the
 * single-argument offer throws while poll still yields the stored value once.
 */
package app.flow;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

/** A fused queue built on NoOfferAtomicInteger refuses offers. */
public class NoOfferAtomicIntegerTest {

    /** A fused queue holding one value, as a source that emits a single item would use it. */
    static final class OneValue extends NoOfferAtomicInteger<String> {
        String value = "only";

        @Override
        public int requestFusion(int mode) {
            // Grants only synchronous fusion: a request for ANY (3) returns SYNC (1), and one for
            // ASYNC (2) alone returns NONE (0).
            return mode & SYNC;
        }

        @Override
        public boolean offer(String v1, String v2) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String poll() {
            // Hands out the value once, after which poll returns null and isEmpty is true.
            String v = value;
            value = null;
            return v;
        }

        @Override
        public boolean isEmpty() {
            return value == null;
        }

        @Override
        public void clear() {
            value = null;
        }

        /**
         * dispose stores 1 in the inherited integer, which isDisposed reads back.
         */
        @Override
        public void dispose() {
            set(1);
        }

        @Override
        public boolean isDisposed() {
            return get() == 1;
        }
    }

    @Test
    public void offersAreRefusedAndTheQueueKeepsItsValue() {
        OneValue queue = new OneValue();
        assertThrows(UnsupportedOperationException.class, () -> queue.offer("other"));
        assertEquals("only", queue.poll());
        assertNull(queue.poll());
    }
}
