/*
 * Stages of preparing a media source: not started, running, finished.
 */
package com.calravel.player

enum class PreparationState { IDLE, PREPARING, DONE }
