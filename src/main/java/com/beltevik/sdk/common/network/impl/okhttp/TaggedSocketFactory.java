/*
 * Socket factory wrapper installed by OkHttpStack.create; it tags the sockets passed to wrapSocket
 * for Android's TrafficStats accounting.
 */
package com.beltevik.sdk.common.network.impl.okhttp;

import android.net.TrafficStats;

import app.network.okhttp.SocketFactoryWrapper;

import java.io.IOException;
import java.net.Socket;

import javax.net.SocketFactory;

public class TaggedSocketFactory extends SocketFactoryWrapper {

    public TaggedSocketFactory(SocketFactory socketFactory) {
        super(socketFactory);
    }

    @Override
    public Socket wrapSocket(Socket socket) throws IOException {
        // The thread tag must be set first, because tagSocket applies the current thread's tag.
        TrafficStats.setThreadStatsTag(61453);
        TrafficStats.tagSocket(socket);
        return socket;
    }
}
