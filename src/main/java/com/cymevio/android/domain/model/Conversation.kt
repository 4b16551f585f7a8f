package com.cymevio.android.domain.model

/**
 * An open conversation: either a 1-on-1 thread keyed by the contact, or a
 * group thread keyed by the group.
 *
 * [key] is a single string identity with a `contact:` / `group:` prefix
 * that tells the two kinds apart.
 */
sealed interface Conversation {
    /**
     * Carries no prefix, so a contact and a group with the same id share it.
     */
    val conversationId: String
    val key: String

    data class OneOnOne(val contactId: String) : Conversation {
        override val conversationId: String get() = contactId
        /**
         * The prefix keeps keys distinct: id "abc" gives "contact:abc" here but "group:abc" for a
         * group.
         */
        override val key: String get() = "contact:$contactId"
    }

    data class Group(val groupId: String) : Conversation {
        override val conversationId: String get() = groupId
        override val key: String get() = "group:$groupId"
    }
}
