/*
 * Reports whether a data channel state is OPEN; a null state counts as not open.
 */
package com.cymevio.android.service.call

import org.webrtc.DataChannel

class DataChannelOpenCheck {
    suspend operator fun invoke(state: DataChannel.State?): Boolean = state == DataChannel.State.OPEN
}
