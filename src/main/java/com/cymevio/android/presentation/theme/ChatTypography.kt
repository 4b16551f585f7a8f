package com.cymevio.android.presentation.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight

/** Message text in chat bubbles and the decryption animation. */
val chatMessageStyle = TextStyle(
    fontSize = ChatDesign.TypographySize.message,
    fontWeight = FontWeight.Normal,
)

/** Time and expiry labels under chat bubbles. */
val chatTimestampStyle = TextStyle(
    fontSize = ChatDesign.TypographySize.timestamp,
    fontWeight = FontWeight.Normal,
)

/** Contact name in the chat header. */
val chatHeaderNameStyle = TextStyle(
    fontSize = ChatDesign.TypographySize.headerName,
    fontWeight = FontWeight.SemiBold,
)

/** The connection badge above the chat header. */
val chatBadgeStyle = TextStyle(
    fontSize = ChatDesign.TypographySize.badge,
    fontWeight = FontWeight.Medium,
)
