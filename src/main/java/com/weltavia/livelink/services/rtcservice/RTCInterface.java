/*
 * Groups the two callback contracts between the real-time service and its listeners, generic over
 * the service type T so each callback can act back on the service that raised it. SessionProtocol
 * covers connection, participant, stream, audio-level, archive and error events; SignalProtocol
 * covers sending and receiving session signals.
 */
package com.weltavia.livelink.services.rtcservice;

import com.weltavia.livelink.LiveLinkConstants;
import com.opentok.android.OpentokError;
import com.opentok.android.Stream;

import org.json.JSONObject;

public class RTCInterface {

    public interface SessionProtocol<T> {

        void onSessionConnected(T rtcService, JSONObject data);

        void onSessionDisconnected(T rtcService, JSONObject data);

        void onRemoteUserJoined(T rtcService, JSONObject data);

        void onRemoteUserLeft(T rtcService, JSONObject data);

        void onVideoQualityWarning(T rtcService, boolean warning);

        void onParticipantConnected(T rtcService, LiveLinkConstants.ParticipantType type, Stream stream, JSONObject data);

        void onSteamContentChanged(T rtcService, Stream stream, JSONObject data);

        /**
         * An overload told apart by the boolean; IQRTCListener passes it on as a stream-dropped
         * flag.
         */
        void onSteamContentChanged(T rtcService, Stream stream, boolean audioOnly, JSONObject data);

         void onSubscriberAudioLevelChanged(T rtcService, double audioLevel, JSONObject remoteData);

        void onPublisherAudioLevelChanged(T rtcService, double audioLevel, JSONObject data);

        void onParticipantDisConnected(T rtcService, LiveLinkConstants.ParticipantType type, JSONObject data);

        void onError(T rtcService, OpentokError opentokError);

        void onCameraChanged(T rtcService);

        void onArchiveEvent(T rtcService, String id, boolean recording);

        /**
         * The only session callback without a service argument.
         */
        void onRemoteScreenDropped(JSONObject remoteData);

        void onReconnecting(T rtcService, JSONObject data);

        void onReconnected(T rtcService, JSONObject data);
    }

    public interface SignalProtocol<T> {
        void sendSignal(T rtcService, LiveLinkConstants.SignalTypes signalType, LiveLinkConstants.ActionType action, JSONObject data);

        /**
         * Receives no service, unlike sendSignal, which needs one to broadcast through.
         */
        void onSignalReceived(LiveLinkConstants.SignalTypes signalType, JSONObject rtcData);


    }
}
