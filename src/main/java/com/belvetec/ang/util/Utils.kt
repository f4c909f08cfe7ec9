package com.belvetec.ang.util

import android.content.Context

object Utils {

    /**
     * Flags for registering the service-message receiver: not exported, since only this app sends
     * those broadcasts.
     */
    fun receiverFlags(): Int = Context.RECEIVER_NOT_EXPORTED
}
