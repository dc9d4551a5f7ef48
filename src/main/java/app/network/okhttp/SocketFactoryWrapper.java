/*
 * SocketFactory decorator in which every createSocket overload builds the socket through delegate
 * with the same arguments and returns what wrapSocket makes of it. The base wrapSocket throws a
 * NullPointerException, so a subclass must override it, as TaggedSocketFactory does, before any
 * overload can return a socket.
 */
package app.network.okhttp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;

public class SocketFactoryWrapper extends SocketFactory
{
    public final SocketFactory delegate;

    public SocketFactoryWrapper( SocketFactory delegate )
    {
        this.delegate = delegate;
    }

    public Socket wrapSocket( Socket socket ) throws IOException
    {
        throw null;
    }

    @Override
    public Socket createSocket() throws IOException
    {
        // The no-argument overload gives an unconnected socket, so wrapping happens before any
        // connection.
        return wrapSocket( delegate.createSocket() );
    }

    @Override
    public Socket createSocket( String host , int port ) throws IOException
    {
        // The host-and-port overloads get a socket delegate has already connected, so wrapping
        // happens after the connection.
        return wrapSocket( delegate.createSocket( host , port ));
    }

    @Override
    public Socket createSocket( String host, int port, InetAddress localHost, int localPort )
        throws IOException
    {
        return wrapSocket(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException
    {
        return wrapSocket( delegate.createSocket( address, port ));
    }

    @Override
    public Socket createSocket(
        InetAddress address,
        int port,
        InetAddress localAddress,
        int localPort
    ) throws IOException
    {
        return wrapSocket( delegate.createSocket( address, port, localAddress, localPort ));
    }
}
