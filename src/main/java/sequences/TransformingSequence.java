/*
 * Lazy sequence that applies a function to each element of a wrapped sequence as it is iterated.
 * Each iterator() call opens a fresh source iterator. next() calls the transformer once per
 * element, so nothing is computed or cached ahead.
 */
package sequences;

import checks.ParameterChecks;
import functions.UnaryFunction;

import java.util.Iterator;

public final class TransformingSequence<T, R> implements Sequence<R> {
    private final Sequence<T> sequence;
    private final UnaryFunction<T, R> transformer;

    public TransformingSequence(Sequence sequence, UnaryFunction transformer) {
        ParameterChecks.checkNotNull(sequence, "sequence");
        ParameterChecks.checkNotNull(transformer, "transformer");
        this.sequence = sequence;
        this.transformer = transformer;
    }

    @Override
    public Iterator iterator() {
        return new Iterator<R>() {
            private final Iterator<T> source = TransformingSequence.getSequence(TransformingSequence.this).iterator();

            @Override
            public boolean hasNext() {
                return this.source.hasNext();
            }

            @Override
            public R next() {
                // The transformer runs on every call, so iterating twice calls it twice per
                // element, and any exception it throws reaches the caller.
                return (R) TransformingSequence.getTransformer(TransformingSequence.this).invoke(this.source.next());
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            }
        };
    }

    public static final Sequence  getSequence(TransformingSequence $this) {
        return $this.sequence;
    }

    public static final UnaryFunction  getTransformer(TransformingSequence $this) {
        return $this.transformer;
    }
}
