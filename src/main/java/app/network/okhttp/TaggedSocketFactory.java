/*
 * Tags each created socket for Android traffic accounting. wrapSocket sets the calling thread's
 * stats tag to a fixed constant and then tags the socket, so its traffic is counted under that
 * tag.
 */
package app.network.okhttp;

import android.net.TrafficStats;

import java.io.IOException;
import java.net.Socket;

import javax.net.SocketFactory;

public abstract class TaggedSocketFactory extends SocketFactoryWrapper
{
    public TaggedSocketFactory( SocketFactory factory )
    {
        super( factory );
    }

    @Override
    public Socket wrapSocket( Socket socket ) throws IOException
    {
        int TAG_NETWORK = 0xf00d;
        // The thread tag stays set after the method returns.
        TrafficStats.setThreadStatsTag( TAG_NETWORK );
        TrafficStats.tagSocket( socket );
        return socket;
    }
}
