/*
 * Collects the chat screen's fixed sizes, font sizes, ratios and timings as constants in nested
 * singletons, one per component. Every value is a plain literal except
 * Recorder.actionCornerRadius, which reads Input.cornerRadius so that both stay at 22 dp. The
 * Decryption group holds the sizes and timings of the scramble effect named in its own comments.
 */
package com.cymevio.android.presentation.theme

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ChatDesign {

    object Bubble {
        val minWidth = 70.dp
        /**
         * This is a unitless fraction rather than a dp value: 0.75 of 400 dp gives 300 dp.
         */
        const val MAX_WIDTH_RATIO = 0.75f
        val cornerRadius = 16.dp
        val paddingStart = 10.dp
        val paddingEnd = 8.dp
        val paddingTop = 8.dp
        val paddingBottom = 6.dp
        val textToTimestampSpacing = 8.dp
        val timestampToTimerSpacing = 2.dp
        val timerToProgressSpacing = 1.dp
        val spacing = 4.dp
        val groupSpacing = 16.dp
        val screenMargin = 12.dp
        val avatarBubbleSpacing = 8.dp
    }

    object Tail {
        val size = 16.dp
        val offset = 6.dp
    }

    object Avatar {
        val headerSize = 42.dp
        val messageSize = 30.dp
        val onlineIndicatorSize = 10.dp
    }

    object Header {
        val navBarHeight = 46.dp
        val badgeRowHeight = 22.dp
        val horizontalPadding = 16.dp
        val iconSize = 32.dp
        val callButtonSpacing = 22.dp
        val bottomCornerRadius = 42.dp
        // The top edge stays square (0 dp radius).
        val topCornerRadius = 0.dp
    }

    object Glass {
        // Low-alpha white tint.
        const val OVERLAY_ALPHA = 0.08f
        // Very low shadow alpha.
        const val SHADOW_ALPHA = 0.02f
        val shadowOffsetY = 6.dp
        val shadowRadius = 14.dp
    }

    object Input {
        val minHeight = 44.dp
        const val MAX_LINES = 5
        /**
         * A fixed cap kept apart from MAX_LINES; spread over 5 lines it allows 20 dp per line.
         */
        val maxHeight = 100.dp
        val cornerRadius = 22.dp
        val horizontalPadding = 16.dp
        val sendButtonSize = 40.dp
        val attachButtonSize = 44.dp
    }

    object Recorder {
        val buttonOuter = 80.dp
        /**
         * Inside the 80 dp outer size, this leaves a 10 dp band on each side.
         */
        val buttonInner = 60.dp
        val stopSquareSize = 28.dp
        val stopSquareRadius = 6.dp
        val ringStrokeWidth = 3.dp
        /**
         * At 3 dp per bar and 2 dp between neighbours, 40 bars span 40×3 + 39×2 = 198 dp.
         */
        const val WAVEFORM_BAR_COUNT = 40
        val waveformBarWidth = 3.dp
        val waveformBarSpacing = 2.dp
        val waveformHeight = 60.dp
        val actionButtonHeight = 48.dp
        /**
         * Reads Input.cornerRadius, so changing the input bar's corners changes these buttons too.
         */
        val actionCornerRadius = Input.cornerRadius
    }

    object Badge {
        val paddingHorizontal = 14.dp
        val paddingVertical = 4.dp
        val cornerRadius = 20.dp
    }

    object ScrollButton {
        val size = 52.dp
        val iconSize = 20.dp
        val badgeMinSize = 20.dp
    }

    /**
     * One tick every 120 ms gives 10 ticks across the 1200 ms reveal. The 10-character minimum at
     * a 1.3 overflow factor takes 13 character widths.
     */
    object Decryption {
        val chipCornerRadius = 6.dp
        val chipMinDimension = 24.dp
        val scrambleFont = 13.sp
        /**
         * Two literals are joined into one compile-time constant, and the escaped dollar sign is a
         * plain character rather than a string template.
         */
        const val CHARACTER_POOL =
            "#@!\$%&*0123456789ABCDEFアイウエオカキクケコサシスセソタチツテトナニヌネノハヒフヘホマミムメモ" +
            "¥€£¢βαδγλσφψΩπ"
        /** Total reveal duration. */
        const val REVEAL_DURATION_MS = 1200L
        /** Interval between scramble ticks. */
        const val SCRAMBLE_TICK_INTERVAL_MS = 120L
        /** Hold duration. */
        const val HOLD_DURATION_MS = 800L
        /** Width-fill animation duration. */
        const val FILL_DURATION_MS = 600L
        /** Lower bound for the width-fill duration. */
        const val FILL_MIN_DURATION_MS = 150L
        /** Minimum number of scrambled characters. */
        const val SCRAMBLE_MIN_LENGTH = 10
        /** Extra width factor applied to scrambled characters. */
        const val SCRAMBLE_OVERFLOW_FACTOR = 1.3f
    }

    object TypographySize {
        val message = 16.sp
        val timestamp = 11.sp
        val senderName = 13.sp
        val headerName = 18.sp
        val headerStatus = 12.sp
        val badge = 14.sp
        val inputPlaceholder = 18.sp
    }

    /**
     * The Long literals keep the product in Long: 15 × 60 × 1000 = 900,000 ms.
     */
    const val TIMESTAMP_GAP_MS = 15L * 60L * 1000L // 15 minutes
    /**
     * Same 44 dp as Input.minHeight and Input.attachButtonSize.
     */
    val MinTouchTarget = 44.dp
}
