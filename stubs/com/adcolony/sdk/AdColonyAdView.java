// Stand-in for the AdColony SDK class AdColonyAdView: a filled banner view. The stand-in never fills
// a request, so none is ever created; it is a real View so the app can add it to a container.
package com.adcolony.sdk;

import android.content.Context;
import android.widget.FrameLayout;

public class AdColonyAdView extends FrameLayout {

    private final String zoneId;

    AdColonyAdView(Context context, String zoneId) {
        super(context);
        this.zoneId = zoneId;
    }

    public String getZoneId() {
        return zoneId;
    }

    public void destroy() {
        removeAllViews();
    }
}
