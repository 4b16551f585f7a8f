/*
 * Pairs an alias with a code; create returns null unless both are non-null and contain
 * non-whitespace text.
 */
package com.cymevio.android.domain.model

data class InstanceStuckEvent(val alias: String, val code: String) {
    companion object {
        fun create(alias: String?, code: String?): InstanceStuckEvent? =
            if (alias.isNullOrBlank() || code.isNullOrBlank()) null
            else InstanceStuckEvent(alias, code)
    }
}
