// Stand-in for OpenTok's subscriber (see SubscriberKit, Session).
package com.opentok.android;

import android.content.Context;

public class Subscriber extends SubscriberKit {

    public Subscriber(Context context, Stream stream) {
        super(context, stream);
    }
}
