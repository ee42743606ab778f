/*
 * Wraps a bundle in EventResponse and posts it on the default EventBus.
 */
package com.meltarel.milkmanapp.helpers

import android.os.Bundle
import com.meltarel.milkmanapp.models.Events
import org.greenrobot.eventbus.EventBus

fun notifyEventResponse(bundle: Bundle) {
    EventBus.getDefault().post(Events.EventResponse(bundle))
}
