/*
 * Lazy sequence that yields the elements of a wrapped sequence after skipping the first count of
 * them. Each iterator does the skipping on its first hasNext or next call. drop adds to the count,
 * so chained drops wrap the original sequence once instead of nesting.
 */
package sequences;

import checks.ParameterChecks;

import java.util.Iterator;

public final class DropSequence<T> implements Sequence<T>, DroppableSequence<T> {
    private final int count;
    private final Sequence<T> sequence;

    public DropSequence(Sequence sequence, int i) {
        ParameterChecks.checkNotNull(sequence, "sequence");
        this.sequence = sequence;
        this.count = i;
        int i2 = this.count;
        // Zero is allowed and yields every element.
        if (i2 < 0) {
            String str = "count must be non-negative, but was " + this.count + '.';
            throw new IllegalArgumentException(str.toString());
        }
    }

    @Override
    public Sequence drop(int n) {
        int i = this.count + n;
        // A sum below zero means the int addition overflowed, as with count Integer.MAX_VALUE plus
        // 1, so it wraps this sequence instead. Otherwise drop(2) then drop(3) becomes a single
        // drop of 5.
        return i < 0 ? new DropSequence(this, n) : new DropSequence(this.sequence, i);
    }

    @Override
    public Iterator iterator() {
        return new Iterator<T>() {
            private final Iterator<T> source;
            private int remaining;

            {
                source =  DropSequence.getSequence(DropSequence.this).iterator();
                remaining = DropSequence.getCount(DropSequence.this);
            }

            // Skips the elements still to be dropped before the first access.
            private final void skip() {
                // Stops early if the source runs out, so dropping more than the size leaves an
                // empty iterator.
                while (remaining > 0 && source.hasNext()) {
                    source.next();
                    remaining--;
                }
            }

            @Override
            public boolean hasNext() {
                skip();
                return this.source.hasNext();
            }

            @Override
            public T next() {
                skip();
                return this.source.next();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            }
        };
    }

    public static final int  getCount(DropSequence $this) {
        return $this.count;
    }

    public static final Sequence  getSequence(DropSequence $this) {
        return $this.sequence;
    }
}
