package com.calravel.pma.feature.triton.entity

/** Stand-in for Triton's SDK: an ad cue of the stream's sideband metadata. */
class SidebandMetadata(val durationSeconds: Int)
