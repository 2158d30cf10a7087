// Stand-in for OpenTok's session (the served wrapper needs OpenTok's video engine, which no
// registry serves, and the engine needs OpenTok's servers). A session connects on this machine with
// nobody else in it: connect reads the token the zone server made for this session (its session id
// and the connection data, the token's metadata), publish gives the publisher its stream, the app
// may subscribe to its own streams, a signal comes back to the sender as the only connection,
// disconnect ends it. No media flows. Every callback comes on the main looper, as from the engine.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Session {

    public interface SessionListener {
        void onConnected(Session session);
        void onDisconnected(Session session);
        void onStreamReceived(Session session, Stream stream);
        void onStreamDropped(Session session, Stream stream);
        void onError(Session session, OpentokError error);
    }

    public interface ConnectionListener {
        void onConnectionCreated(Session session, Connection connection);
        void onConnectionDestroyed(Session session, Connection connection);
    }

    public interface ReconnectionListener {
        void onReconnecting(Session session);
        void onReconnected(Session session);
    }

    public interface StreamPropertiesListener {
        void onStreamHasAudioChanged(Session session, Stream stream, boolean hasAudio);
        void onStreamHasVideoChanged(Session session, Stream stream, boolean hasVideo);
        void onStreamVideoDimensionsChanged(Session session, Stream stream, int width, int height);
        void onStreamVideoTypeChanged(Session session, Stream stream, Stream.StreamVideoType videoType);
    }

    public interface SignalListener {
        void onSignalReceived(Session session, String type, String data, Connection connection);
    }

    public interface ArchiveListener {
        void onArchiveStarted(Session session, String id, String name);
        void onArchiveStopped(Session session, String id);
    }

    public static class Builder {
        private final Context context;
        private final String sessionId;

        public Builder(Context context, String apiKey, String sessionId) {
            this.context = context;
            this.sessionId = sessionId;
        }

        public Session build() {
            return new Session(context, sessionId);
        }
    }

    private final Handler handler;
    private final String sessionId;
    private final List<PublisherKit> publishers = new ArrayList<>();
    private SessionListener sessionListener;
    private SignalListener signalListener;
    private Connection connection;
    private boolean connected;

    private Session(Context context, String sessionId) {
        this.handler = new Handler(context.getMainLooper());
        this.sessionId = sessionId;
    }

    public void setSessionListener(SessionListener listener) {
        sessionListener = listener;
    }

    public void setSignalListener(SignalListener listener) {
        signalListener = listener;
    }

    // Nobody else connects, nothing is archived and the connection is never lost: these never fire.
    public void setConnectionListener(ConnectionListener listener) {
    }

    public void setReconnectionListener(ReconnectionListener listener) {
    }

    public void setStreamPropertiesListener(StreamPropertiesListener listener) {
    }

    public void setArchiveListener(ArchiveListener listener) {
    }

    /** The token is "T1==" and base64 of "session id:user:role:connection data". */
    public void connect(String token) {
        String[] parts = {};
        try {
            byte[] decoded = Base64.decode(token.substring(4), Base64.DEFAULT);
            parts = new String(decoded, StandardCharsets.UTF_8).split(":", 4);
        } catch (RuntimeException e) {
            // not a token: refused below
        }
        connection = new Connection(parts.length == 4 ? parts[3] : null);
        if (parts.length != 4 || !parts[0].equals(sessionId)) {
            failed("the token is not one for session " + sessionId);
            return;
        }
        connected = true;
        handler.post(() -> {
            if (sessionListener != null) {
                sessionListener.onConnected(this);
            }
        });
    }

    public Connection getConnection() {
        return connection;
    }

    /** Unpublishes what is still published, then reports the disconnect. */
    public void disconnect() {
        if (!connected) {
            return;
        }
        for (PublisherKit publisher : new ArrayList<>(publishers)) {
            unpublish(publisher);
        }
        connected = false;
        handler.post(() -> {
            if (sessionListener != null) {
                sessionListener.onDisconnected(this);
            }
        });
    }

    // No media flows, so there is nothing to pause or resume.
    public void onPause() {
    }

    public void onResume() {
    }

    /** The publisher's stream is created in this session; a capturer of its own is started. */
    public void publish(PublisherKit publisher) {
        if (!connected) {
            OpentokError error = error("publish: the session is not connected");
            handler.post(() -> publisher.listener.onError(publisher, error));
            return;
        }
        Stream stream = new Stream(connection, publisher);
        publisher.stream = stream;
        publishers.add(publisher);
        if (publisher.capturer != null) {
            publisher.capturer.init();
            publisher.capturer.startCapture();
        }
        handler.post(() -> publisher.listener.onStreamCreated(publisher, stream));
    }

    public void unpublish(PublisherKit publisher) {
        if (!publishers.remove(publisher)) {
            return;
        }
        if (publisher.capturer != null) {
            publisher.capturer.stopCapture();
        }
        Stream stream = publisher.stream;
        publisher.stream = null;
        handler.post(() -> publisher.listener.onStreamDestroyed(publisher, stream));
    }

    /** Only this session's own streams can be subscribed to. */
    public void subscribe(SubscriberKit subscriber) {
        boolean own = connected && publishers.contains(subscriber.getStream().publisher);
        handler.post(() -> {
            if (own) {
                subscriber.listener.onConnected(subscriber);
            } else {
                subscriber.listener.onError(subscriber, error("subscribe: the stream is not in the session"));
            }
        });
    }

    // No media flows from a subscriber, so there is nothing to stop.
    public void unsubscribe(SubscriberKit subscriber) {
    }

    /** A signal goes to every connection in the session: here only the sender's own, while connected. */
    public void sendSignal(String type, String data) {
        if (!connected) {
            failed("signal: the session is not connected");
            return;
        }
        Connection from = connection;
        handler.post(() -> {
            if (connected && signalListener != null) {
                signalListener.onSignalReceived(this, type, data, from);
            }
        });
    }

    private void failed(String message) {
        handler.post(() -> {
            if (sessionListener != null) {
                sessionListener.onError(this, error(message));
            }
        });
    }

    private static OpentokError error(String message) {
        Log.w("OpenTok", message);
        return new OpentokError();
    }
}
