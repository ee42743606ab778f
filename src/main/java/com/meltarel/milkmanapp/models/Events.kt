package com.meltarel.milkmanapp.models

import android.os.Bundle

/**
 * EventBus event types.
 */
class Events {
    class EventResponse(val bundle: Bundle)
}
