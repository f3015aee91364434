package app.sequence;

import app.audio.IdentityMapper;

import java.util.Iterator;

public final class SequenceWrapper implements SequenceSource {
    public final ServiceReadyListener source;
    public final z.a_2 transform;

    /**
     * The argument becomes the source. The transform is always IdentityMapper.unwrapCause.
     */
    public SequenceWrapper(ServiceReadyListener serviceReadyListener) {
        z.a_2 transform = IdentityMapper.unwrapCause;
        this.source = serviceReadyListener;
        this.transform = transform;
    }

    @Override
    public final Iterator iterator() {
        // Each call starts a new pass over the source.
        return new SequenceIterator(this);
    }
}
