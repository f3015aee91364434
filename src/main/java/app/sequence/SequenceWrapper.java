/*
 * Sequence that pairs a ServiceReadyListener source with IdentityMapper.unwrapCause as its
 * transform. Each call to iterator() builds a new SequenceIterator over this wrapper.
 */
package app.sequence;

import app.audio.IdentityMapper;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

public final class SequenceWrapper implements Sequence {
    public final ServiceReadyListener source;
    public final Function1 transform;

    public SequenceWrapper(ServiceReadyListener serviceReadyListener) {
        Function1 transform = IdentityMapper.unwrapCause;
        this.source = serviceReadyListener;
        this.transform = transform;
    }

    @Override
    public final Iterator iterator() {
        return new SequenceIterator(this);
    }
}
