package app.network.okhttp;

import java.io.IOException;

import k.f0;
import k.w;

import l.m_2;
import l.t;

public class GzipRequestBody extends f0
{
    public final f0 delegate;

    public GzipRequestBody( f0 delegate )
    {
        this.delegate = delegate;
    }

    @Override
    public w b()
    {
        return delegate.b();
    }

    @Override
    public long a()
    {
        return -1L;
    }

    /**
     * Each call compresses the delegate's body anew; the wrappers are closed only after the
     * delegate finishes writing, and they stay open if it throws.
     */
    @Override
    public void a( l.f_2 sink ) throws IOException
    {
        m_2 gzipSink = new m_2(sink);
        t bufferedSink = new t(gzipSink);
        delegate.a(bufferedSink);
        bufferedSink.close();
    }
}
