package com.cymevio.android.service.encryption

/**
 * Outcome of [VerificationCrypto.verifyPSSDetailed]: a bad signature ([Invalid]) is kept apart
 * from a platform that cannot check one ([ConfigError]).
 */
sealed class PssVerifyResult {
    /** The signature matches the data and key. */
    data object Valid : PssVerifyResult()

    /** The signature is wrong or malformed. */
    data object Invalid : PssVerifyResult()

    /**
     * No usable RSA-PSS setup, or the key was refused.
     *
     * @param providerName the provider of the [java.security.Signature] in use, when known
     */
    data class ConfigError(val error: Exception, val providerName: String?) : PssVerifyResult()
}
