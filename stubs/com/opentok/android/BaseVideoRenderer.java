// Stand-in for OpenTok's video renderer (see Session): its view stays empty, as no media flows.
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class BaseVideoRenderer {

    private final View view;

    BaseVideoRenderer(Context context) {
        this.view = new View(context);
    }

    public View getView() {
        return view;
    }
}
