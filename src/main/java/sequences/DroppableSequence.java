/*
 * Sequence that offers drop(i), returning a sequence without its first i elements.
 */
package sequences;

public interface DroppableSequence<T> extends Sequence {
    Sequence drop(int i);
}
