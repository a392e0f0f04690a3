package com.calravel.pma.feature.main.view.ondemand

import android.os.Bundle

/** Analytics parameters of the program screen, passed along with it. */
class ProgramScreenMetricsBundle(val bundle: Bundle)
