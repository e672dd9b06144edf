/*
 * Lets a q_2 source be used in for-each loops by creating a fresh d1.a_2 iterator over it on every
 * iterator() call.
 */
package iterables;

import L0.q_2;

import java.util.Iterator;

public final class IterableWrapper implements Iterable {

    public final q_2 source;

    public IterableWrapper(q_2 source) {
        this.source = source;
    }

    @Override // java.lang.Iterable
    public final Iterator iterator() {
        return new d1.a_2(this.source);
    }
}
