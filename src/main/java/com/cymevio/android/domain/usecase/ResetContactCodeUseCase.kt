package com.cymevio.android.domain.usecase

import java.security.NoSuchAlgorithmException

/**
 * Besides the outcomes, execute may throw NoSuchAlgorithmException, declared for Java callers.
 */
interface ResetContactCodeUseCase {
    /**
     * Replaces the code of the contact with [contactId] by [newCode].
     */
    @Throws(NoSuchAlgorithmException::class)
    suspend fun execute(contactId: String, newCode: String, forceRefresh: Boolean): ResetContactCodeOutcome
}
