package com.cymevio.android.presentation.theme

import androidx.compose.material3.Typography

/** The app's type scale: Material 3 defaults. */
val Typography = Typography()
