package data.lazy;

import java.util.AbstractList;

/**
 * A list that is mutable until makeImmutable is called; mutators call ensureIsMutable first.
 */
public abstract class MutableListBase<E> extends AbstractList<E> {
    private boolean modifiable = true;

    public boolean isModifiable() {
        return modifiable;
    }

    public final void makeImmutable() {
        modifiable = false;
    }

    protected void ensureIsMutable() {
        if (!modifiable) {
            throw new UnsupportedOperationException();
        }
    }
}
