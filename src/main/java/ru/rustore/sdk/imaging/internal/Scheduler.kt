/*
 * Holds a Handler, which SchedulerFactory binds to the main looper.
 */
package ru.rustore.sdk.imaging.internal

import android.os.Handler

internal class Scheduler(val mainHandler: Handler)
