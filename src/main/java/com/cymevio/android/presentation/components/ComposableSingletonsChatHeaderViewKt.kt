/*
 * Holds three composable lambdas, each built once through
 * ComposableLambdaKt.composableLambdaInstance from a singleton INSTANCE, so callers reuse the same
 * object instead of allocating a new one.
 */
package com.cymevio.android.presentation.components

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambdaKt

object `ComposableSingletons$ChatHeaderViewKt` {
    /**
     * The cast exposes each lambda only as a plain function taking a Composer and an Int.
     */
    internal var lambda_1: (Composer, Int) -> Unit = ComposableLambdaKt.composableLambdaInstance(165225557, false, `ComposableSingletons$ChatHeaderViewKt$1`.INSTANCE) as (Composer, Int) -> Unit

    internal var lambda_2: (Composer, Int) -> Unit = ComposableLambdaKt.composableLambdaInstance(-690075657, false, `ComposableSingletons$ChatHeaderViewKt$2`.INSTANCE) as (Composer, Int) -> Unit

    internal var lambda_3: (Composer, Int) -> Unit = ComposableLambdaKt.composableLambdaInstance(-214125871, false, `ComposableSingletons$ChatHeaderViewKt$3`.INSTANCE) as (Composer, Int) -> Unit
}
