package com.cymevio.android.presentation.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cymevio.android.R

/**
 * Holds five composable lambdas (the plain-source form of the compiler's ComposableSingletons class). Each is created once and reused, so callers get the same instance
 * on every recomposition.
 */
internal object ChatInputBarSingletons {
    /**
     * Draws the attach icon at a fixed 24 dp.
     */
    internal var attachIcon: @Composable () -> Unit = {
        // The content description comes from string resources, so the accessibility text
        // follows the app's localized strings.
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = stringResource(R.string.chat_attach_file),
            modifier = Modifier.size(24.dp),
        )
    }

    /**
     * Renders ChatInputBar with empty text and every boolean argument false.
     */
    internal var emptyPreview: @Composable () -> Unit = {
        ChatInputBar("", {}, {}, {}, {}, isSending = false)
    }

    /**
     * This matches emptyPreview except that the text argument holds a sample message.
     */
    internal var withTextPreview: @Composable () -> Unit = {
        ChatInputBar("Hello, this is a message!", {}, {}, {}, {}, isSending = false)
    }

    /**
     * This variant shows an in-progress sample text and turns on the first boolean argument.
     */
    internal var sendingPreview: @Composable () -> Unit = {
        ChatInputBar("Sending this message...", {}, {}, {}, {}, isSending = true)
    }

    /**
     * The text, callbacks and booleans match emptyPreview, with the input disabled.
     */
    internal var disabledPreview: @Composable () -> Unit = {
        ChatInputBar("", {}, {}, {}, {}, isSending = false, isEnabled = false)
    }
}
