/*
 * Draws the chat composer as one Row whose trailing control depends on state: a spinner while
 * sending, a send button once the text is non-blank, otherwise a microphone. canSend gathers the
 * enabled, sending and blank checks once, and both the send button and the keyboard's Send action
 * use it, so neither path sends while disabled, mid-send or with only whitespace. The text is
 * hoisted: the field shows messageText and reports edits through onMessageTextChanged.
 */
package com.cymevio.android.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.cymevio.android.R
import com.cymevio.android.presentation.theme.ChatDesign
import com.cymevio.android.presentation.theme.chatMessageStyle
import com.cymevio.android.presentation.theme.prvcColors
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeEffect

/**
 * Chat input row: attach button, message field, and a send button while text is entered or a
 * microphone button while the field is empty. With [returnKeySends] the keyboard's action key
 * sends instead of starting a new line. Without a [HazeState] the bar uses the plain glass color.
 */
@Composable
fun ChatInputBar(
    messageText: String,
    onMessageTextChanged: (String) -> Unit,
    onSendClicked: () -> Unit,
    onAttachClicked: () -> Unit,
    onMicClicked: () -> Unit,
    isSending: Boolean,
    isEnabled: Boolean = true,
    returnKeySends: Boolean = false,
    hazeState: HazeState? = null,
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.prvcColors
    // Example: messageText of two spaces with isEnabled true and isSending false gives canSend
    // false, because isNotBlank ignores whitespace; the mic button shows too, since the trailing
    // branch uses the same blank test.
    val canSend = isEnabled && !isSending && messageText.isNotBlank()
    // The haze effect or glass background comes before navigationBarsPadding in the chain, so the
    // fill extends under the navigation bar while the controls sit above it.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(if (hazeState != null) Modifier.hazeEffect(state = hazeState) else Modifier.background(colors.glass))
            .navigationBarsPadding()
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onAttachClicked, enabled = isEnabled) {
            ChatInputBarSingletons.attachIcon()
        }
        Box(
            modifier = Modifier
                .weight(1f)
                .heightIn(min = ChatDesign.Input.minHeight, max = ChatDesign.Input.maxHeight)
                .clip(RoundedCornerShape(ChatDesign.Input.cornerRadius))
                .background(colors.glass)
                .padding(horizontal = ChatDesign.Input.horizontalPadding, vertical = 10.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The placeholder tests isEmpty, not isBlank, so whitespace-only text hides it even
            // though the mic still shows; it is drawn before the field in the same Box, so the
            // field lies on top of it at the same start alignment.
            if (messageText.isEmpty()) {
                Text(
                    text = stringResource(R.string.chat_placeholder_your_message),
                    style = chatMessageStyle,
                    color = colors.textSecondary,
                )
            }
            // onSend is wired even when returnKeySends is false, but the Send action is only
            // requested when returnKeySends is true; the canSend guard keeps a key press from
            // sending blank text, sending mid-send or sending while disabled.
            BasicTextField(
                value = messageText,
                onValueChange = onMessageTextChanged,
                enabled = isEnabled,
                textStyle = chatMessageStyle.copy(color = colors.textPrimary),
                cursorBrush = SolidColor(colors.textPrimary),
                maxLines = ChatDesign.Input.MAX_LINES,
                keyboardOptions = if (returnKeySends) KeyboardOptions(imeAction = ImeAction.Send) else KeyboardOptions.Default,
                keyboardActions = KeyboardActions(onSend = { if (canSend) onSendClicked() }),
                modifier = Modifier.fillMaxWidth().testTag("chat_input"),
            )
        }
        // While isSending is true the spinner replaces both the send and mic buttons, so nothing
        // on the trailing side can be tapped until the caller clears isSending.
        if (isSending) {
            CircularProgressIndicator(modifier = Modifier.size(ChatDesign.Input.sendButtonSize).padding(8.dp))
        } else if (messageText.isNotBlank()) {
            // Enabled by canSend; in this branch text is already non-blank and not sending, so the
            // button is disabled only when isEnabled is false.
            IconButton(
                onClick = onSendClicked,
                enabled = canSend,
                modifier = Modifier
                    .size(ChatDesign.Input.sendButtonSize)
                    .clip(CircleShape)
                    .background(colors.accentBlue),
            ) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send", tint = colors.textPrimary)
            }
        } else {
            // The mic follows isEnabled alone; it stays usable when the field holds only
            // whitespace.
            IconButton(onClick = onMicClicked, enabled = isEnabled) {
                Icon(Icons.Filled.Mic, contentDescription = stringResource(R.string.chat_voice_input))
            }
        }
    }
}
