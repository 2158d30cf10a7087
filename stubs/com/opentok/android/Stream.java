// Stand-in for OpenTok's stream (see Session): a publisher's stream in the session, with its
// connection; whether it has video or audio and its type follow the publisher.
package com.opentok.android;

import java.util.UUID;

public class Stream {

    public enum StreamVideoType { StreamVideoTypeCamera, StreamVideoTypeScreen }

    private final String streamId = UUID.randomUUID().toString();
    private final Connection connection;
    final PublisherKit publisher;

    Stream(Connection connection, PublisherKit publisher) {
        this.connection = connection;
        this.publisher = publisher;
    }

    public String getStreamId() {
        return streamId;
    }

    public Connection getConnection() {
        return connection;
    }

    public boolean hasVideo() {
        return publisher.getPublishVideo();
    }

    public boolean hasAudio() {
        return publisher.getPublishAudio();
    }

    public StreamVideoType getStreamVideoType() {
        return publisher.getPublisherVideoType() == PublisherKit.PublisherKitVideoType.PublisherKitVideoTypeScreen
                ? StreamVideoType.StreamVideoTypeScreen : StreamVideoType.StreamVideoTypeCamera;
    }
}
