// Stand-in for OpenTok's publisher builder (see Session, PublisherKit). A publisher built without a
// capturer would use the device's camera, which is not here: it sends no frames.
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {

    public static class Builder {
        private final Context context;
        private BaseVideoCapturer capturer;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder capturer(BaseVideoCapturer capturer) {
            this.capturer = capturer;
            return this;
        }

        public Publisher build() {
            return new Publisher(context, capturer);
        }
    }

    private Publisher(Context context, BaseVideoCapturer capturer) {
        super(context, capturer);
    }

    // There is no camera to switch to.
    public void cycleCamera() {
    }
}
