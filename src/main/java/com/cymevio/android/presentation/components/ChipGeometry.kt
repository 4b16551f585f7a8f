package com.cymevio.android.presentation.components

/**
 * Width and corner radius of a chip, both in pixels.
 */
internal data class ChipGeometry(
    val widthPx: Float,
    val cornerRadiusPx: Float,
)
