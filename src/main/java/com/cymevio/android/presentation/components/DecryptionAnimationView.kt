/*
 * Plays a per-line "decoding" animation for a chat message and then replaces it with the plain
 * text. The plaintext is split into visual lines at the given width. One LaunchedEffect steps
 * through the phases EXPANDING, HOLDING, REVEALING and REVEALED, animating one line at a time
 * through per-line Animatables. A child coroutine rerolls the scrambled strings every frame. Each
 * row reads the shared phase, the two line cursors and its Animatable states to choose its chip
 * geometry and masking layers. If reduce motion is on or the text is empty, the animation is
 * skipped: REVEALED and completion are reported at once.
 */
package com.cymevio.android.presentation.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.cymevio.android.presentation.theme.ChatColors
import com.cymevio.android.presentation.theme.ChatDesign
import com.cymevio.android.presentation.theme.PRVCTheme
import com.cymevio.android.presentation.theme.chatMessageStyle
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.random.Random

/**
 * 매트릭스 디코딩 애니메이션.
 *
 * **3단계**:
 *   1. EXPANDING: 줄별 어두운 chip 이 원형에서 줄 전체 폭으로 순서대로 펼쳐짐
 *   2. HOLDING: 어두운 배경 + 스크램블 텍스트 (0.8초)
 *   3. REVEALING: 줄마다 좌→우로 원문이 드러남, REVEALED 후 원문만 남음
 *
 * 종료 시점은 [onAnimationComplete] 콜백으로 통지.
 */
@Composable
fun DecryptionAnimationView(
    plaintext: String,
    maxWidth: Dp,
    textColor: Color,
    onPhaseChanged: ((DecryptionPhase) -> Unit)? = null,
    onAnimationComplete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // 시스템 애니메이션 배율 설정 감시
    // Reduce Motion 활성 시 애니메이션 생략하고 즉시 원문 표시
    val context = LocalContext.current
    // This is a State read through delegation, so changing the system animation scale
    // mid-animation recomposes into the early branch below.
    val reduceMotionEnabled by rememberReduceMotionState(context)
    // TalkBack accessibility content description
    val accessibilityModifier = modifier.clearAndSetSemantics {
        // clearAndSetSemantics drops the semantics of the children, so a screen reader hears the
        // full plaintext once rather than the scrambled chip text.
        contentDescription = plaintext
    }

    // === Reduce Motion 또는 빈 텍스트 분기 ===
    if (reduceMotionEnabled || plaintext.isEmpty()) {
        // Keyed on both values, so the callbacks fire again whenever the text or the setting
        // changes; REVEALED is always reported before completion.
        LaunchedEffect(plaintext, reduceMotionEnabled) {
            onPhaseChanged?.invoke(DecryptionPhase.REVEALED)
            onAnimationComplete()
        }
        PlaintextContent(plaintext, textColor, accessibilityModifier)
        // The early return skips creating any of the animation state below.
        return
    }

    // === State ===
    val density = LocalDensity.current
    // Whole pixels give an integer measuring constraint and a stable remember key.
    val maxWidthPx = with(density) { maxWidth.roundToPx() }

    // TextMeasurer 결과를 plaintext 또는 폭 변화 시에만 재계산
    val textStyle = chatMessageStyle
    val textMeasurer = rememberTextMeasurer()
    // Recomputed only when the text or the pixel width changes. The lambda measures a paragraph
    // with the message style and returns the visible text of each laid-out line (visibleEnd = true
    // leaves out trailing whitespace). Each returned string becomes one animated row.
    val lines = remember(plaintext, maxWidthPx) {
        com.cymevio.android.util.LineWrapMeasurer.wrap(plaintext, maxWidthPx) { paragraph, mw ->
            val layout = textMeasurer.measure(
                text = paragraph,
                style = textStyle,
                constraints = androidx.compose.ui.unit.Constraints(maxWidth = mw),
            )
            (0 until layout.lineCount).map { i ->
                com.cymevio.android.util.LineWrapMeasurer.safeSubstring(
                    paragraph, layout.getLineStart(i), layout.getLineEnd(i, visibleEnd = true)
                )
            }
        }
    }

    // Scramble 문자 풀 — 가타카나/그리스 문자/특수기호
    val scrambleCharsPool = "#@!\$%&*" +
            "0123456789ABCDEF" +
            "アイウエオカキクケコサシスセソタチツテトナニヌネノハヒフヘホマミムメモ" +
            "¥€£¢" +
            "βαδγλσφψΩπ"

    // === 색상 분기 ===
    val isDark = isSystemInDarkTheme()
    // Chip fill and scramble text colours follow the system dark theme, independent of textColor.
    val chipFillColor = if (isDark) ChatColors.decryptionChipDark else ChatColors.decryptionChipLight
    val chipTextColor = if (isDark) Color.White else Color(0xFF232841)

    // === Phase state — lines 변경 시 재설정 ===
    var phase by remember(lines) { mutableStateOf(DecryptionPhase.EXPANDING) }
    var currentExpandingLine by remember(lines) { mutableIntStateOf(0) }
    var currentRevealingLine by remember(lines) { mutableIntStateOf(0) }

    // === Scramble state ===
    val scrambledLines = remember(lines) {
        // Holds one entry per line, including empty ones, so indices line up with lines and the
        // Animatable lists.
        mutableStateListOf<String>().apply {
            lines.forEach { add(generateScrambled(it, scrambleCharsPool)) }
        }
    }

    // === 줄별 Animatable (expansion 0→1, reveal 0→1) ===
    val expansionAnims = remember(lines) { List(lines.size) { Animatable(0f) } }
    // One 0→1 progress value per line; empty lines are snapped to 1 instead of animated.
    val revealAnims = remember(lines) { List(lines.size) { Animatable(0f) } }

    // === 메인 애니메이션 시퀀스 ===
    LaunchedEffect(lines) {
        // Scramble ticker — fire-and-forget child 로 분리해서 expand/reveal 완전 독립.
        // cancelAndJoin 으로 정리.
        val tickerJob = launch {
            // Runs until cancelAndJoin below. withFrameMillis paces it so each eligible line gets
            // one new scramble per frame.
            while (true) {
                withFrameMillis {
                    scrambledLines.indices.forEach { i ->
                        when (phase) {
                            DecryptionPhase.HOLDING -> {
                                // After the expand loop, currentExpandingLine equals lines.size.
                                // With 3 lines it is 3, so no index is skipped and every non-empty
                                // row rerolls while holding.
                                if (i > currentExpandingLine) return@forEach
                                if (i < lines.size && lines[i].isNotEmpty()) {
                                    scrambledLines[i] = generateScrambled(lines[i], scrambleCharsPool)
                                }
                            }
                            DecryptionPhase.REVEALING -> {
                                // Rows at or above the reveal cursor reroll; rows below keep their
                                // last string. With current = 1 of 3 lines, rows 0 and 1 change
                                // and row 2 stays frozen.
                                if (currentRevealingLine < i || i >= lines.size) return@forEach
                                if (lines[i].isNotEmpty()) {
                                    scrambledLines[i] = generateScrambled(lines[i], scrambleCharsPool)
                                }
                            }
                            // While expanding, the chips show the strings generated when the list
                            // was remembered.
                            DecryptionPhase.EXPANDING, DecryptionPhase.REVEALED -> { /* no-op */ }
                        }
                    }
                }
            }
        }

        // Expand phase — sequential
        phase = DecryptionPhase.EXPANDING
        onPhaseChanged?.invoke(phase)
        for (i in lines.indices) {
            // Blank rows snap to full width and move the cursor on without waiting, so they add no
            // time.
            if (lines[i].isEmpty()) {
                expansionAnims[i].snapTo(1f)
                currentExpandingLine = i + 1
                continue
            }
            // The cursor marks the animating row. Rows at or above it are shown, and this row's
            // width comes from its expansion value.
            currentExpandingLine = i
            // animateTo suspends until it finishes, so rows expand strictly one after another. A
            // 25-char line gets factor 0.5, giving (0.2 + 0.6) × 600 = 480 ms.
            expansionAnims[i].animateTo(
                targetValue = 1f,
                animationSpec = tween(
                    durationMillis = expandDurationMs(lines[i]).toInt(),
                    easing = LinearOutSlowInEasing,
                )
            )
            // After the last row the cursor equals lines.size, which chipGeometry treats as fully
            // expanded for every row.
            currentExpandingLine = i + 1
        }

        // Holding
        phase = DecryptionPhase.HOLDING
        onPhaseChanged?.invoke(phase)
        // 800 ms during which all chips keep rerolling at full width.
        delay(800)

        // Reveal phase — sequential
        phase = DecryptionPhase.REVEALING
        onPhaseChanged?.invoke(phase)
        // The reveal cursor starts over from the first row.
        currentRevealingLine = 0

        for (i in lines.indices) {
            if (lines[i].isEmpty()) {
                revealAnims[i].snapTo(1f)
                currentRevealingLine = i + 1
                continue
            }

            currentRevealingLine = i
            // A 50-char line gets factor 0.5, giving 0.8 × 1200 = 960 ms; 100 or more chars give
            // 1200 ms.
            revealAnims[i].animateTo(
                targetValue = 1f,
                animationSpec = tween(
                    durationMillis = revealDurationMs(lines[i]).toInt(),
                    easing = FastOutSlowInEasing,
                )
            )
            // Moving past i makes row i count as revealed, so it renders as plain Text.
            currentRevealingLine = i + 1
        }

        // The ticker is cancelled and awaited before the phase becomes REVEALED, so it makes no
        // more writes to scrambledLines after the swap. If lines change, LaunchedEffect cancels
        // this whole sequence and starts over.
        tickerJob.cancelAndJoin()
        phase = DecryptionPhase.REVEALED
        onPhaseChanged?.invoke(phase)
        // Completion comes after REVEALED has been reported, matching the order in the
        // reduce-motion branch.
        onAnimationComplete()
    }

    // === 렌더링 ===
    if (phase == DecryptionPhase.REVEALED) {
        // Once finished, the per-line column is replaced by one Text of the whole plaintext, in
        // the same style that was used for measuring.
        PlaintextContent(plaintext, textColor, accessibilityModifier)
        return
    }

    // The column carries the semantics modifier, so the rows below contribute no text to
    // accessibility.
    Column(
        modifier = accessibilityModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        lines.forEachIndexed { index, line ->
            if (line.isEmpty()) {
                // A transparent space keeps a blank row at full line height, so the rows below
                // stay in place.
                Text(
                    text = " ",
                    style = textStyle,
                    color = Color.Transparent,
                )
                return@forEachIndexed
            }

            // The progress values are passed as State objects. Expansion is read during
            // composition, while reveal is read only in draw blocks, so reveal progress redraws
            // without recomposing. remember, keyed on the list and index, hands each row the same
            // State object across recompositions.
            LineAnimationView(
                line = line,
                index = index,
                phase = phase,
                expansionState = remember(expansionAnims, index) { expansionAnims[index].asState() },
                revealState = remember(revealAnims, index) { revealAnims[index].asState() },
                scrambledText = scrambledLines.getOrElse(index) { "" },
                currentExpandingLine = currentExpandingLine,
                currentRevealingLine = currentRevealingLine,
                chipFillColor = chipFillColor,
                chipTextColor = chipTextColor,
                plaintextColor = textColor,
                textStyle = textStyle,
            )
        }
    }
}

/**
 * Draws one wrapped line. A revealed row is plain text. Otherwise an invisible copy of the line
 * sizes a Box, and overlays sized to it show the scramble chip and, on the row being revealed, the
 * plaintext being uncovered. Visibility and state come from comparing index with the phase and the
 * two cursors.
 */
@Composable
private fun LineAnimationView(
    line: String,
    index: Int,
    phase: DecryptionPhase,
    expansionState: androidx.compose.runtime.State<Float>,
    revealState: androidx.compose.runtime.State<Float>,
    scrambledText: String,
    currentExpandingLine: Int,
    currentRevealingLine: Int,
    chipFillColor: Color,
    chipTextColor: Color,
    plaintextColor: Color,
    textStyle: androidx.compose.ui.text.TextStyle,
) {
    // 줄 폭/높이 측정 + isRevealed/isRevealing/shouldShow 계산
    var lineWidthPx by remember { mutableFloatStateOf(0f) }
    // These hold 0 until the first onSizeChanged, and they persist for the row across
    // recompositions.
    var lineHeightPx by remember { mutableFloatStateOf(0f) }
    // Rows above the reveal cursor are finished and drop their layers entirely.
    val isRevealed = phase == DecryptionPhase.REVEALED || (phase == DecryptionPhase.REVEALING && index < currentRevealingLine)
    val isRevealing = phase == DecryptionPhase.REVEALING && index == currentRevealingLine
    // While expanding, rows below the cursor stay hidden; in every other phase all rows show a
    // chip.
    val shouldShow = phase != DecryptionPhase.EXPANDING || index <= currentExpandingLine

    if (isRevealed) {
        // === Phase 3 REVEALING/REVEALED: 원문 텍스트 ===
        Text(
            text = line,
            style = textStyle,
            color = plaintextColor,
        )
        return
    }

    Box(contentAlignment = Alignment.TopStart) {
        // The transparent copy gives the Box exactly the size of the rendered line and reports
        // that size. The overlays use matchParentSize to cover the same area.
        Text(
            text = line,
            style = textStyle,
            color = Color.Transparent,
            modifier = Modifier.onSizeChanged { size ->
                lineWidthPx = size.width.toFloat()
                lineHeightPx = size.height.toFloat()
            },
        )

        // Nothing is drawn until the line has been measured, which avoids a zero-width chip on the
        // first frame.
        if (shouldShow && lineWidthPx > 0) {
            // 현재 expansion 값으로 chip 의 width/radius 계산 (state 에서 직접 읽음)
            val density = androidx.compose.ui.platform.LocalDensity.current
            // Reading the value during composition makes this row recompose on every frame of its
            // expansion.
            val expansion = expansionState.value
            val chipGeom = chipGeometry(
                density = density,
                phase = phase,
                index = index,
                currentExpandingLine = currentExpandingLine,
                lineWidthPx = lineWidthPx,
                lineHeightPx = lineHeightPx,
                expansion = expansion,
            )

            // === Per-line rendering layers (expand 와 reveal 독립 동작) ===
            Box(modifier = Modifier.matchParentSize(), contentAlignment = Alignment.TopStart) {
                // Layer 1: 원문 (revealing 중에만, 좌→우로 드러남)
                if (isRevealing) {
                    // Placed beneath the chip, so erasing the chip from the left exposes plaintext
                    // at the same x positions.
                    RevealingPlaintextLayer(
                        line = line,
                        revealState = revealState,
                        textStyle = textStyle,
                        textColor = plaintextColor,
                    )
                }
                // Layer 2: 스크램블 chip (revealing 중에는 좌측부터 지워짐)
                ScrambleChipLayer(
                    scrambledText = scrambledText,
                    chipFillColor = chipFillColor,
                    chipTextColor = chipTextColor,
                    geom = chipGeom,
                    lineWidthPx = lineWidthPx,
                    lineHeightPx = lineHeightPx,
                    reveal = revealState,
                    isRevealing = isRevealing,
                )
            }
        }
    }

}

/** 펼침 진행도에 따른 chip 폭과 모서리 반경 계산 */
private fun chipGeometry(
    density: androidx.compose.ui.unit.Density,
    phase: DecryptionPhase,
    index: Int,
    currentExpandingLine: Int,
    lineWidthPx: Float,
    lineHeightPx: Float,
    expansion: Float,
): ChipGeometry {
    // The collapsed chip is a square of the smaller of line height and the design minimum, with a
    // radius of half its side, which makes it a circle. For a 40 px line and a 24 px minimum it is
    // 24 px with radius 12.
    val minSize = kotlin.math.min(lineHeightPx, with(density) { ChatDesign.Decryption.chipMinDimension.toPx() })
    val maxCornerRadius = with(density) { ChatDesign.Decryption.chipCornerRadius.toPx() }
    val minRadius = minSize / 2f

    // Three cases: the row currently expanding interpolates, rows already passed (or any row after
    // EXPANDING) are full, and the rest stay collapsed.
    val isExpandingLine = phase == DecryptionPhase.EXPANDING && index == currentExpandingLine
    val isFullyExpanded = index < currentExpandingLine || phase != DecryptionPhase.EXPANDING

    val w: Float
    val r: Float
    when {
        isExpandingLine -> {
            // Linear interpolation from the collapsed size. With minSize 24, a line width of 200
            // and expansion 0.5, w = 24 + 176 × 0.5 = 112 px.
            w = minSize + (lineWidthPx - minSize) * expansion
            r = minRadius + (maxCornerRadius - minRadius) * expansion
        }
        isFullyExpanded -> {
            w = lineWidthPx
            r = maxCornerRadius
        }
        else -> {
            // Rows after the cursor during EXPANDING keep the collapsed circle size.
            w = minSize
            r = minRadius
        }
    }
    return ChipGeometry(widthPx = w, cornerRadiusPx = r)
}

/** chip 배경 위의 스크램블 텍스트 (revealing 중에는 좌측부터 지워짐) */
@Composable
private fun ScrambleChipLayer(
    scrambledText: String,
    chipFillColor: Color,
    chipTextColor: Color,
    geom: ChipGeometry,
    lineWidthPx: Float,
    lineHeightPx: Float,
    reveal: androidx.compose.runtime.State<Float>,
    isRevealing: Boolean,
) {
    // Draws the chip and its scrambled text. The chip's width comes from end padding, not an
    // explicit width. While revealing, an offscreen layer erases the chip from the left in step
    // with the reveal value.
    val density = androidx.compose.ui.platform.LocalDensity.current
    // px 값을 dp 로 미리 변환
    val cornerRadiusDp = with(density) { geom.cornerRadiusPx.toDp() }
    val lineHeightDp = with(density) { lineHeightPx.toDp() }
    // Trailing padding shrinks the space left to the chip to geom.widthPx. A 200 px line with a
    // 112 px chip gives 88 px of padding. The value never goes below 0.
    val tailPadDp = with(density) { (lineWidthPx - geom.widthPx).coerceAtLeast(0f).toDp() }

    Box(
        modifier = if (isRevealing) {
            Modifier
                .graphicsLayer {
                    // Offscreen compositing confines DstOut to this layer's own pixels, so the
                    // erase clears the chip without punching through the plaintext layer beneath.
                    compositingStrategy = androidx.compose.ui.graphics.CompositingStrategy.Offscreen
                }
                .drawWithContent {
                    drawContent()
                    // Read in the draw phase only, so reveal progress triggers a redraw but not a
                    // recomposition.
                    val cr = reveal.value
                    // DstOut clears the destination under the rect. With cr = 0.25 on a 200 px
                    // row, the left 50 px of chip disappear.
                    drawRect(
                        color = Color.Black,
                        topLeft = Offset.Zero,
                        size = androidx.compose.ui.geometry.Size(width = size.width * cr, height = size.height),
                        blendMode = androidx.compose.ui.graphics.BlendMode.DstOut,
                    )
                }
        } else Modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // Layer A: chip 채움 — 오른쪽 padding 으로 현재 chip 폭만큼만 보임
        Box(
            modifier = Modifier
                .padding(start = 0.dp, end = tailPadDp)
                .clip(RoundedCornerShape(cornerRadiusDp))
                .background(chipFillColor)
                .clipToBounds()
                .height(lineHeightDp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // Layer B: 스크램블 텍스트 (좌 정렬, end 에서 오버플로우 클립)
            Box(
                modifier = Modifier
                    .clipToBounds()
                    .height(lineHeightDp)
                    .padding(horizontal = 4.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The scrambled string has more characters than the line, so with one line and
                // Clip it is cut at the chip's end instead of wrapping.
                Text(
                    text = scrambledText,
                    style = TextStyle(
                        fontSize = ChatDesign.Decryption.scrambleFont,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
                        fontFamily = FontFamily.Monospace,
                    ),
                    color = chipTextColor,
                    maxLines = 1,
                    overflow = TextOverflow.Clip,
                )
            }
        }
    }

}

/**
 * 원문을 reveal 진행도만큼 좌→우로 드러내는 레이어.
 */
@Composable
private fun RevealingPlaintextLayer(
    line: String,
    revealState: androidx.compose.runtime.State<Float>,
    textStyle: androidx.compose.ui.text.TextStyle,
    textColor: Color,
) {
    // Shows the plaintext line only left of the reveal point, using the same offscreen DstOut
    // masking as the chip layer but from the opposite side. Together the two layers split at the
    // same x.
    Box(
        modifier = Modifier
            .graphicsLayer {
                compositingStrategy = androidx.compose.ui.graphics.CompositingStrategy.Offscreen
            }
            .drawWithContent {
                drawContent()
                val reveal = revealState.value
                // reveal 지점 오른쪽 영역을 지움
                val stripX = size.width * reveal
                drawRect(
                    color = Color.Black,
                    topLeft = Offset(stripX, 0f),
                    size = androidx.compose.ui.geometry.Size(
                        width = size.width * (1f - reveal),
                        height = size.height,
                    ),
                    blendMode = androidx.compose.ui.graphics.BlendMode.DstOut,
                )
            },
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text = line,
            modifier = Modifier,
            style = textStyle,
            color = textColor,
        )
    }
}

/**
 * Final and fallback rendering: the whole plaintext in the message style, carrying whatever
 * semantics modifier the caller passes.
 */
@Composable
private fun PlaintextContent(
    plaintext: String,
    textColor: Color,
    modifier: Modifier = Modifier,
) {
    Text(
        text = plaintext,
        style = chatMessageStyle,
        color = textColor,
        modifier = modifier,
    )
}

/**
 * 해당 줄의 chip 이 보이는지 판단.
 */
internal fun isLineChipVisible(
    index: Int,
    phase: DecryptionPhase,
    currentExpandLine: Int,
    currentRevealLine: Int,
): Boolean {
    // The chip is gone in REVEALED, gone for rows above the reveal cursor, and hidden while
    // expanding for rows after the expand cursor. Every other case returns true. For example,
    // index 2 during EXPANDING with cursor 1 is false.
    if (phase == DecryptionPhase.REVEALED) return false
    if (phase == DecryptionPhase.REVEALING && index < currentRevealLine) return false
    if (phase == DecryptionPhase.EXPANDING && index > currentExpandLine) return false
    return true
}

/** 줄 길이의 1.3배 (최소 10자) 길이의 스크램블 문자열 생성 */
internal fun generateScrambled(line: String, charPool: String): String {
    // The length is floor(max(len, 10) × 1.3): a 4-char line gives 13 and a 20-char line gives 26.
    // The pool must be non-empty, because Random.nextInt(0) throws.
    val length = kotlin.math.floor(maxOf(line.length, 10).toFloat() * 1.3f).toInt()
    val safeLength = maxOf(length, 10)
    val chars = CharArray(safeLength) { charPool[Random.nextInt(charPool.length)] }
    return String(chars)
}

/** duration = 600ms * (0.6 + 0.4 * min(length / 50, 1)), 최소 150ms */
private fun expandDurationMs(line: String): Long {
    val base = 600.0
    val factor = minOf(line.length / 50.0, 1.0)
    val duration = (0.4 * factor + 0.6) * base
    return maxOf(duration.toLong(), 150L)
}

/** duration = 1200ms * (0.6 + 0.4 * min(length / 100, 1)) */
private fun revealDurationMs(line: String): Long {
    // The reveal uses twice the base and a 100-char cap. A 30-char line gives (0.12 + 0.6) × 1200
    // = 864 ms.
    val base = 1200.0
    val factor = minOf(line.length / 100.0, 1.0)
    return ((0.4 * factor + 0.6) * base).toLong()
}

/** 애니메이션 배율 설정을 감시해 Reduce Motion 여부를 State 로 제공 */
@Composable
private fun rememberReduceMotionState(context: android.content.Context): androidx.compose.runtime.State<Boolean> {
    // The initial value is read synchronously, so the first composition already knows the setting.
    // The observer runs on the main looper and updates the value when either scale changes, and it
    // is unregistered when the producer is disposed or the context key changes.
    return produceState(initialValue = isReduceMotionEnabled(context), context) {
        val resolver = context.contentResolver
        val handler = android.os.Handler(android.os.Looper.getMainLooper())
        val observer = object : android.database.ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                value = isReduceMotionEnabled(context)
            }
        }
        // One observer watches both settings; false means changes to descendant URIs are not
        // reported.
        resolver.registerContentObserver(
            android.provider.Settings.Global.getUriFor(android.provider.Settings.Global.ANIMATOR_DURATION_SCALE),
            false, observer
        )
        resolver.registerContentObserver(
            android.provider.Settings.Global.getUriFor(android.provider.Settings.Global.TRANSITION_ANIMATION_SCALE),
            false, observer
        )
        awaitDispose {
            resolver.unregisterContentObserver(observer)
        }
    }
}

/**
 * Reduce motion counts as on when either the animator or the transition scale is exactly 0. A
 * missing setting reads as 1, and any exception returns false, so the animation runs.
 */
internal fun isReduceMotionEnabled(context: android.content.Context): Boolean {
    return try {
        val animScale = android.provider.Settings.Global.getFloat(
            context.contentResolver,
            android.provider.Settings.Global.ANIMATOR_DURATION_SCALE,
            1f
        )
        val transScale = android.provider.Settings.Global.getFloat(
            context.contentResolver,
            android.provider.Settings.Global.TRANSITION_ANIMATION_SCALE,
            1f
        )
        animScale == 0f || transScale == 0f
    } catch (_: Exception) {
        false
    }
}

/**
 * Previews at 220 dp cover a single short line, an explicit newline, and text long enough to wrap.
 */
@Preview
@Composable
private fun DecryptionSingleLinePreview() {
    PRVCTheme {
        DecryptionAnimationView(
            plaintext = "Single line.",
            maxWidth = 220.dp,
            textColor = Color(0xFF2C2C2E),
            onAnimationComplete = {},
        )
    }
}

/**
 * Two explicit paragraphs, each measured separately, give at least two animated rows.
 */
@Preview
@Composable
private fun DecryptionMultiLinePreview() {
    PRVCTheme {
        DecryptionAnimationView(
            plaintext = "줄 바꿈 됐는지\n아닌지 몰라.",
            maxWidth = 220.dp,
            textColor = Color(0xFF2C2C2E),
            onAnimationComplete = {},
        )
    }
}

/**
 * The long first paragraph wraps within 220 dp, so its rows animate one after another along with
 * the explicit ones.
 */
@Preview
@Composable
private fun DecryptionLongWrappedPreview() {
    PRVCTheme {
        DecryptionAnimationView(
            plaintext = "maxWidth 가 220dp 인데 텍스트가 길어서\n자동 줄 바꿈이 일어나면\n줄별 애니메이션이 순서대로 재생된다.",
            maxWidth = 220.dp,
            textColor = Color(0xFF2C2C2E),
            onAnimationComplete = {},
        )
    }
}
