/*
 * Three trust states to show: verified, pending or failed.
 */
package com.cymevio.android.domain.model

enum class TrustDisplayState {
    VERIFIED,
    PENDING,
    FAILED,
}
