// Stand-in for OpenTok's connection (see Session): the connection data its token carries.
package com.opentok.android;

public class Connection {

    private final String data;

    Connection(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
