package com.cymevio.android.presentation.components

import androidx.compose.foundation.layout.SizeKt
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.IconKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.StringResources_androidKt
import androidx.compose.ui.unit.Dp
import com.cymevio.android.R

/**
 * Holds five composable lambdas. Each is created once and reused, so callers get the same instance
 * on every recomposition. Their keys must stay unique within this object.
 */
object `ComposableSingletons$ChatInputBarKt` {
    /**
     * Draws the attach icon at a fixed 24 dp. The key here must match the one passed to
     * traceEventStart below, so trace events line up with this group.
     */
    internal var lambda_1: (Composer, Int) -> Unit = ComposableLambdaKt.composableLambdaInstance(
        -890458138,
        false
    ) { composer: Composer, changed: Int ->
        ComposerKt.sourceInformation(composer, "C144@5938L41,142@5846L196:ChatInputBar.kt#pb8i9z")
        // When the low two bits of changed equal 2 and the composer allows skipping, the body is
        // skipped and the earlier output is kept. This lambda reads no parameters, so nothing in
        // it could differ on a rerun.
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Tracing runs only while a trace is active. Every traceEventStart needs the matching
            // traceEventEnd, so no early exit may be placed between them.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    -890458138,
                    changed,
                    -1,
                    "com.cymevio.android.presentation.components.ComposableSingletons\$ChatInputBarKt.lambda-1.<anonymous> (ChatInputBar.kt:142)"
                )
            }
            val imageVector = Icons.Default.Add
            // The content description comes from string resources, so the accessibility text
            // follows the app's localized strings.
            val stringResource = StringResources_androidKt.stringResource(
                R.string.chat_attach_file,
                composer,
                0
            )
            IconKt.Icon_ww6aTOc(
                imageVector,
                stringResource,
                SizeKt.size_3ABfNKs(Modifier.Companion, Dp.constructor_impl(24f)),
                0L,
                composer,
                384,
                8
            )
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        }
    } as (Composer, Int) -> Unit

    /**
     * Renders ChatInputBar with empty text and every boolean argument false.
     */
    internal var lambda_2: (Composer, Int) -> Unit = ComposableLambdaKt.composableLambdaInstance(
        -2062159028,
        false
    ) { composer: Composer, changed: Int ->
        ComposerKt.sourceInformation(
            composer,
            "C302@13113L3,303@13144L3,304@13177L3,305@13207L3,300@13049L202:ChatInputBar.kt#pb8i9z"
        )
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    -2062159028,
                    changed,
                    -1,
                    "com.cymevio.android.presentation.components.ComposableSingletons\$ChatInputBarKt.lambda-2.<anonymous> (ChatInputBar.kt:300)"
                )
            }
            // On first composition rememberedValue returns Composer.Empty, so a no-op lambda is
            // stored. Later recompositions get back that same instance, and ChatInputBar sees
            // unchanged callbacks instead of new ones on each pass. Each replace group needs its
            // own key; reusing one would let remembered slots mix.
            composer.startReplaceGroup(564798328)
            ComposerKt.sourceInformation(composer, "CC(remember):ChatInputBar.kt#9igjgp")
            var onTextChange = composer.rememberedValue()
            if (onTextChange === Composer.Empty) {
                onTextChange = { _: String -> }
                composer.updateRememberedValue(onTextChange)
            }
            composer.endReplaceGroup()
            // This is the same remember pattern with its own group key. The start and end calls
            // must stay paired, or the slot table goes out of balance.
            composer.startReplaceGroup(564799320)
            ComposerKt.sourceInformation(composer, "CC(remember):ChatInputBar.kt#9igjgp")
            var onClick1 = composer.rememberedValue()
            if (onClick1 === Composer.Empty) {
                onClick1 = {}
                composer.updateRememberedValue(onClick1)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(564800376)
            ComposerKt.sourceInformation(composer, "CC(remember):ChatInputBar.kt#9igjgp")
            var onClick2 = composer.rememberedValue()
            if (onClick2 === Composer.Empty) {
                onClick2 = {}
                composer.updateRememberedValue(onClick2)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(564801336)
            ComposerKt.sourceInformation(composer, "CC(remember):ChatInputBar.kt#9igjgp")
            var onClick3 = composer.rememberedValue()
            if (onClick3 === Composer.Empty) {
                onClick3 = {}
                composer.updateRememberedValue(onClick3)
            }
            composer.endReplaceGroup()
            // The four callbacks are passed in the order they were remembered. Reordering the
            // remember groups without reordering these arguments would swap which no-op goes
            // where.
            ChatInputBarKt.ChatInputBar(
                "",
                onTextChange as (String) -> Unit,
                onClick1 as () -> Unit,
                onClick2 as () -> Unit,
                onClick3 as () -> Unit,
                false,
                false,
                false,
                null,
                null,
                composer,
                224694,
                960
            )
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        }
    } as (Composer, Int) -> Unit

    /**
     * This matches lambda_2 except that the text argument holds a sample message.
     */
    internal var lambda_3: (Composer, Int) -> Unit = ComposableLambdaKt.composableLambdaInstance(
        -84541020,
        false
    ) { composer: Composer, changed: Int ->
        ComposerKt.sourceInformation(
            composer,
            "C317@13492L3,318@13523L3,319@13556L3,320@13586L3,315@13403L227:ChatInputBar.kt#pb8i9z"
        )
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    -84541020,
                    changed,
                    -1,
                    "com.cymevio.android.presentation.components.ComposableSingletons\$ChatInputBarKt.lambda-3.<anonymous> (ChatInputBar.kt:315)"
                )
            }
            // These group keys differ from those in the other lambdas, so each lambda's remembered
            // callbacks stay separate.
            composer.startReplaceGroup(2072362265)
            ComposerKt.sourceInformation(composer, "CC(remember):ChatInputBar.kt#9igjgp")
            var onTextChange = composer.rememberedValue()
            if (onTextChange === Composer.Empty) {
                onTextChange = { _: String -> }
                composer.updateRememberedValue(onTextChange)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(2072363257)
            ComposerKt.sourceInformation(composer, "CC(remember):ChatInputBar.kt#9igjgp")
            var onClick1 = composer.rememberedValue()
            if (onClick1 === Composer.Empty) {
                onClick1 = {}
                composer.updateRememberedValue(onClick1)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(2072364313)
            ComposerKt.sourceInformation(composer, "CC(remember):ChatInputBar.kt#9igjgp")
            var onClick2 = composer.rememberedValue()
            if (onClick2 === Composer.Empty) {
                onClick2 = {}
                composer.updateRememberedValue(onClick2)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(2072365273)
            ComposerKt.sourceInformation(composer, "CC(remember):ChatInputBar.kt#9igjgp")
            var onClick3 = composer.rememberedValue()
            if (onClick3 === Composer.Empty) {
                onClick3 = {}
                composer.updateRememberedValue(onClick3)
            }
            composer.endReplaceGroup()
            // The only change from lambda_2 is the prefilled text. Any difference in rendering
            // comes from the text alone.
            ChatInputBarKt.ChatInputBar(
                "Hello, this is a message!",
                onTextChange as (String) -> Unit,
                onClick1 as () -> Unit,
                onClick2 as () -> Unit,
                onClick3 as () -> Unit,
                false,
                false,
                false,
                null,
                null,
                composer,
                224694,
                960
            )
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        }
    } as (Composer, Int) -> Unit

    /**
     * This variant shows an in-progress sample text and turns on the first boolean argument.
     */
    internal var lambda_4: (Composer, Int) -> Unit = ComposableLambdaKt.composableLambdaInstance(
        1499512159,
        false
    ) { composer: Composer, changed: Int ->
        ComposerKt.sourceInformation(
            composer,
            "C332@13868L3,333@13899L3,334@13932L3,335@13962L3,330@13781L224:ChatInputBar.kt#pb8i9z"
        )
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    1499512159,
                    changed,
                    -1,
                    "com.cymevio.android.presentation.components.ComposableSingletons\$ChatInputBarKt.lambda-4.<anonymous> (ChatInputBar.kt:330)"
                )
            }
            composer.startReplaceGroup(-715041190)
            ComposerKt.sourceInformation(composer, "CC(remember):ChatInputBar.kt#9igjgp")
            var onTextChange = composer.rememberedValue()
            if (onTextChange === Composer.Empty) {
                onTextChange = { _: String -> }
                composer.updateRememberedValue(onTextChange)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-715040198)
            ComposerKt.sourceInformation(composer, "CC(remember):ChatInputBar.kt#9igjgp")
            var onClick1 = composer.rememberedValue()
            if (onClick1 === Composer.Empty) {
                onClick1 = {}
                composer.updateRememberedValue(onClick1)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-715039142)
            ComposerKt.sourceInformation(composer, "CC(remember):ChatInputBar.kt#9igjgp")
            var onClick2 = composer.rememberedValue()
            if (onClick2 === Composer.Empty) {
                onClick2 = {}
                composer.updateRememberedValue(onClick2)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-715038182)
            ComposerKt.sourceInformation(composer, "CC(remember):ChatInputBar.kt#9igjgp")
            var onClick3 = composer.rememberedValue()
            if (onClick3 === Composer.Empty) {
                onClick3 = {}
                composer.updateRememberedValue(onClick3)
            }
            composer.endReplaceGroup()
            // This is the only variant that passes true as the sixth argument. The other booleans
            // stay false.
            ChatInputBarKt.ChatInputBar(
                "Sending this message...",
                onTextChange as (String) -> Unit,
                onClick1 as () -> Unit,
                onClick2 as () -> Unit,
                onClick3 as () -> Unit,
                true,
                false,
                false,
                null,
                null,
                composer,
                224694,
                960
            )
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        }
    } as (Composer, Int) -> Unit

    /**
     * The text, callbacks and booleans match lambda_2. Only the two trailing integer arguments
     * differ.
     */
    internal var lambda_5: (Composer, Int) -> Unit = ComposableLambdaKt.composableLambdaInstance(
        -26228965,
        false
    ) { composer: Composer, changed: Int ->
        ComposerKt.sourceInformation(
            composer,
            "C347@14221L3,348@14252L3,349@14285L3,350@14315L3,345@14157L231:ChatInputBar.kt#pb8i9z"
        )
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    -26228965,
                    changed,
                    -1,
                    "com.cymevio.android.presentation.components.ComposableSingletons\$ChatInputBarKt.lambda-5.<anonymous> (ChatInputBar.kt:345)"
                )
            }
            composer.startReplaceGroup(792521915)
            ComposerKt.sourceInformation(composer, "CC(remember):ChatInputBar.kt#9igjgp")
            var onTextChange = composer.rememberedValue()
            if (onTextChange === Composer.Empty) {
                onTextChange = { _: String -> }
                composer.updateRememberedValue(onTextChange)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(792522907)
            ComposerKt.sourceInformation(composer, "CC(remember):ChatInputBar.kt#9igjgp")
            var onClick1 = composer.rememberedValue()
            if (onClick1 === Composer.Empty) {
                onClick1 = {}
                composer.updateRememberedValue(onClick1)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(792523963)
            ComposerKt.sourceInformation(composer, "CC(remember):ChatInputBar.kt#9igjgp")
            var onClick2 = composer.rememberedValue()
            if (onClick2 === Composer.Empty) {
                onClick2 = {}
                composer.updateRememberedValue(onClick2)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(792524923)
            ComposerKt.sourceInformation(composer, "CC(remember):ChatInputBar.kt#9igjgp")
            var onClick3 = composer.rememberedValue()
            if (onClick3 === Composer.Empty) {
                onClick3 = {}
                composer.updateRememberedValue(onClick3)
            }
            composer.endReplaceGroup()
            // The values here equal those in lambda_2. Keep 1797558 and 896 as they are, since
            // they are the only thing setting this call apart.
            ChatInputBarKt.ChatInputBar(
                "",
                onTextChange as (String) -> Unit,
                onClick1 as () -> Unit,
                onClick2 as () -> Unit,
                onClick3 as () -> Unit,
                false,
                false,
                false,
                null,
                null,
                composer,
                1797558,
                896
            )
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        }
    } as (Composer, Int) -> Unit
}
