package com.onesignal.core.internal.application.impl

import android.content.Context
import com.onesignal.core.internal.application.IApplicationService

/**
 * Gives the application [Context] it was created with.
 */
internal class ApplicationService(
    override val appContext: Context,
) : IApplicationService
