package app.network.okhttp;

import java.io.IOException;

import k.f0;
import k.w;

/**
 * Replays bytes already collected in source; the length and written content come from source, and
 * only b() comes from the delegate.
 */
public class GzipResponseBody extends f0
{
    public final f0 delegate;
    public final l.e_2 source;

    public GzipResponseBody(f0 delegate, l.e_2 source)
    {
        this.delegate = delegate;
        this.source = source;
    }

    @Override
    public w b()
    {
        return delegate.b();
    }

    @Override
    public long a()
    {
        return source.b_4;
    }

    @Override
    public void a( l.f_2 sink) throws IOException
    {
        sink.a( source.s() );
    }
}
