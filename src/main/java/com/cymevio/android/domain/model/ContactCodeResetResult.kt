package com.cymevio.android.domain.model

import kotlin.text.take

/**
 * Identifiers that existed before a contact code reset.
 * [toString] redacts the alias and code and shortens the rest.
 */
data class ContactCodeResetResult(
    val priorAlias: String?,
    val priorCode: String?,
    val priorInstanceName: String?,
    val priorPublicKey: String?
) {
    /**
     * Instance name keeps at most its first 8 characters plus an ellipsis. The public key shows
     * only its string length, e.g. "<44b>".
     */
    override fun toString(): String {
        // redact-by-default
        return "ContactCodeResetResult(" +
                "priorAlias=***, priorCode=***, " +
                "priorInstanceName=${priorInstanceName?.take(8)?.let { "$it…" } ?: "null"}, " +
                "priorPublicKey=${priorPublicKey?.let { "<${it.length}b>" } ?: "null"}" +
                ")"
    }
}
