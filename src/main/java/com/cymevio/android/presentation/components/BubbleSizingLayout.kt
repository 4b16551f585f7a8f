package com.cymevio.android.presentation.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp

/**
 * A hugging layout that shrink-wraps its content width up to a configured maximum
 * and stacks its children vertically.
 *
 * Measurement Pattern:
 * - Queries each child's max intrinsic width for the available height.
 * - Resolves the widest child up to [maxWidth], never below [minWidth].
 * - Remeasures all children constrained to that resolved width.
 *
 * @param maxWidth The maximum allowable width limit.
 * @param minWidth The absolute floor to respect.
 * @param modifier The styling and modifier configuration.
 * @param content The compose content blocks.
 */
@Composable
fun BubbleSizingLayout(
    maxWidth: Dp,
    minWidth: Dp,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    val maxWidthPx = with(density) { maxWidth.roundToPx() }
    val minWidthPx = with(density) { minWidth.roundToPx() }

    // Keyed on pixel values, so a density or dp change rebuilds the policy.
    val measurePolicy = remember(maxWidthPx, minWidthPx) {
        MeasurePolicy { measurables, constraints ->
            val effectiveMaxWidth = minOf(maxWidthPx, constraints.maxWidth)

            val intrinsicWidths = measurables.map { measurable ->
                val unboundedWidth = measurable.maxIntrinsicWidth(constraints.maxHeight)
                // For example, an intrinsic width of 500 with a cap of 300 gives 300.
                minOf(unboundedWidth, effectiveMaxWidth)
            }

            // With no children, the width is minWidthPx. Otherwise the widest capped child is
            // raised to the floor: a floor of 48 with children of 20 and 30 gives 48.
            val resolvedWidth = maxOf(minWidthPx, intrinsicWidths.maxOrNull() ?: minWidthPx)

            val placeables = measurables.map { measurable ->
                measurable.measure(
                    Constraints(
                        minWidth = 0,
                        maxWidth = resolvedWidth,
                        minHeight = 0,
                        maxHeight = constraints.maxHeight,
                    )
                )
            }

            val totalHeight = placeables.sumOf { it.height }

            // Children are stacked at x = 0. placeRelative mirrors them in right-to-left layouts.
            layout(resolvedWidth, totalHeight) {
                var currentY = 0
                placeables.forEach { placeable ->
                    placeable.placeRelative(x = 0, y = currentY)
                    currentY += placeable.height
                }
            }
        }
    }

    Layout(content = content, modifier = modifier, measurePolicy = measurePolicy)
}
