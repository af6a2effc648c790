package com.onesignal.core.internal.application

import android.content.Context

/**
 * The host application as the SDK sees it.
 */
internal interface IApplicationService {
    /**
     * ApplicationService returns the context it was given, unconverted.
     */
    val appContext: Context
}
