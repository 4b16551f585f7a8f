/*
 * Treats only CONNECTED as connected; every other state is not.
 */
package com.cymevio.android.service.call

import com.cymevio.android.domain.model.ConnectionState

internal fun isConnectedState(state: ConnectionState): Boolean =
    state == ConnectionState.CONNECTED
