/*
 * Wraps an iterator as a sequence whose iterator() returns that same iterator, passed through
 * constrainOnce.
 */
package sequences;

import checks.ParameterChecks;

import java.util.Iterator;

abstract class SequencesKt extends SequenceBase{

    public static Sequence  asSequence(Iterator iterator) {
        ParameterChecks.checkNotNull(iterator, "<this>");
        return constrainOnce(new Sequence<>() {
            @Override
            public Iterator iterator() {
                return iterator;
            }
        });
    }

    public static final Sequence  constrainOnce(Sequence sequence) {
        ParameterChecks.checkNotNull(sequence, "<this>");
        // A ConstrainedSequence is returned as it is, so it is never wrapped twice.
        return !( sequence instanceof ConstrainedSequence) ?
                new ConstrainedSequence<>(sequence) :  sequence;
    }
}
