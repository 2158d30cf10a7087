/*
 * Defines the shared vocabulary for a data-connection layer: enums naming the request kind, sync
 * event, response format and status, plus callback interfaces that report progress, success or
 * failure. The two string parsers map exact text to a constant and fall back to UNDEFINED for
 * anything else.
 */
package com.weltavia.data.anyconnect;

public interface IAnyConnectData {
    enum RequestType {
        UNDEFINED, MAIN_DB, SMART_ITEM_DB, DATA_SET_DB, STREAM
    };

    enum EventType {
        UNDEFINED,  FULL_SYNC, DELTA_SYNC;

        /**
         * Matches only the exact upper-case names, so "full_sync" gives UNDEFINED; a null argument
         * throws NullPointerException from the string switch.
         */
        public static EventType fromString(String eventType)
        {
            switch(eventType)
            {
                case "FULL_SYNC":
                    return FULL_SYNC;
                case "DELTA_SYNC":
                    return DELTA_SYNC;
            }
            return UNDEFINED;
        }
    }

    enum DataResponseType {
        UNDEFINED, FILE, JSON;

        /**
         * Expects lower-case "file" or "json" and is case-sensitive, so "JSON" gives UNDEFINED.
         */
        public static DataResponseType fromString(String eventType)
        {
            switch(eventType)
            {
                case "file":
                    return FILE;
                case "json":
                    return JSON;
            }
            return UNDEFINED;
        }
    }

    enum AnyConnectStatusType {
        UNDEFINED, SUCCESS, FAILURE, IN_PROGRESS
    }

    interface AnyConnectDataCallBack {
        void onStatusChanged(AnyConnectStatusType status, EventType eventType,
                             RequestType requestType, DataResponseType dataType,
                             AnyConnectResponse response);
    }

    public interface IDataCallBack<T> {
        void onProgress(int status);
        void onSuccess(T result);
        void onFailure(Throwable e);
    }

    public interface AnyConnectCallBack<T> {
        void onSuccess(T result);
        void onFailure(Throwable e);
    }
}
