package com.cymevio.android.presentation.screens.chat
