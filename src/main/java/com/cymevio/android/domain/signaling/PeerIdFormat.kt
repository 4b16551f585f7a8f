package com.cymevio.android.domain.signaling

/**
 * Peer ID format utilities.
 * 
 * Format: {user-hash-64-hex-chars}{score}-{instance-64-hex-chars}{public-key}
 * 
 * Components:
 * - User hash: 64 hex characters
 * - Performance score: decimal integer between the user hash and the separator
 * - Separator: "-" (1 character)
 * - Instance identifier: 64 hex characters
 * - Public key: remainder of the peer ID
 */
object PeerIdFormat {
    /**
     * User hash: 64 hex characters
     */
    const val USER_HASH_LENGTH = 64
    
    /**
     * Instance identifier (Instance Name): 64 hex characters
     */
    const val INSTANCE_NAME_LENGTH = 64
    
    /**
     * Public key length
     */
    const val PUBLIC_KEY_LENGTH = 588
    
    /**
     * Separator character between performance score and instance identifier
     */
    const val SEPARATOR = "-"
    
    /**
     * Minimum peer ID length
     */
    const val MIN_PEER_ID_LENGTH = 130
    
    /**
     * Extract user hash from peer ID (first 64 hex characters)
     * 
     * @param peerId Peer ID
     * @return User hash (64 hex characters), or null if format is invalid
     */
    fun extractUserHash(peerId: String): String? {
        // 130 = 64 hash + 1 score digit + 1 separator + 64 instance, the shortest possible ID.
        // Only the length is checked here, not hex.
        if (peerId.length < MIN_PEER_ID_LENGTH) return null
        return peerId.substring(0, USER_HASH_LENGTH)
    }
    
    /**
     * Extract performance management score from peer ID (characters between user hash and separator)
     * 
     * @param peerId Peer ID
     * @return Performance score, or null if format is invalid
     */
    fun extractPerformanceScore(peerId: String): Int? {
        if (peerId.length < MIN_PEER_ID_LENGTH) return null
        val separatorIndex = peerId.indexOf(SEPARATOR, USER_HASH_LENGTH)
        // Rejects both a missing separator (-1) and a separator right at index 64, which would
        // leave an empty score.
        if (separatorIndex <= USER_HASH_LENGTH) return null
        
        val scoreString = peerId.substring(USER_HASH_LENGTH, separatorIndex)
        // Non-numeric scores, or scores beyond the Int range, yield null instead of throwing.
        return scoreString.toIntOrNull()
    }
    
    /**
     * Extract instance identifier from peer ID (64 hex characters after separator)
     * 
     * @param peerId Peer ID
     * @return Instance identifier (64 hex characters), or null if format is invalid
     */
    fun extractInstanceName(peerId: String): String? {
        if (peerId.length < MIN_PEER_ID_LENGTH) return null
        val separatorIndex = peerId.indexOf(SEPARATOR, USER_HASH_LENGTH)
        if (separatorIndex <= USER_HASH_LENGTH) return null
        
        val instanceStart = separatorIndex + 1
        val instanceEnd = instanceStart + INSTANCE_NAME_LENGTH
        // A multi-digit score shifts the instance right, so the minimum-length check alone doesn't
        // guarantee 64 characters remain.
        if (peerId.length < instanceEnd) return null
        
        return peerId.substring(instanceStart, instanceEnd)
    }
    
    /**
     * Extract public key from peer ID (everything after instance identifier)
     * 
     * @param peerId Peer ID
     * @return Public key, or null if format is invalid
     */
    fun extractPublicKey(peerId: String): String? {
        // Strictly longer than 130, so a returned public key is never empty.
        if (peerId.length <= MIN_PEER_ID_LENGTH) return null
        val separatorIndex = peerId.indexOf(SEPARATOR, USER_HASH_LENGTH)
        if (separatorIndex <= USER_HASH_LENGTH) return null
        
        // With a one-digit score, the separator sits at 65, the instance spans 66..129 and the key
        // starts at 130.
        val publicKeyStart = separatorIndex + 1 + INSTANCE_NAME_LENGTH
        if (peerId.length <= publicKeyStart) return null
        
        return peerId.substring(publicKeyStart)
    }
    
    /**
     * Validate peer ID format
     * 
     * @param peerId Peer ID to validate
     * @return true if format is valid
     */
    fun isValidPeerId(peerId: String): Boolean {
        // The public key is never inspected, so a bare 130-character ID passes even though
        // extractPublicKey returns null for it.
        if (peerId.length < MIN_PEER_ID_LENGTH) return false
        
        val separatorIndex = peerId.indexOf(SEPARATOR, USER_HASH_LENGTH)
        if (separatorIndex <= USER_HASH_LENGTH) return false
        
        // Check performance score is a valid integer
        val scoreString = peerId.substring(USER_HASH_LENGTH, separatorIndex)
        if (scoreString.isEmpty() || scoreString.toIntOrNull() == null) return false
        
        // Check userHash is valid hex (first 64 characters)
        val userHash = peerId.substring(0, USER_HASH_LENGTH)
        // Accepts hex digits in either case.
        if (!userHash.all { it.isDigit() || it.uppercaseChar() in 'A'..'F' }) return false
        
        // Check instance identifier is valid hex
        val instanceName = extractInstanceName(peerId) ?: return false
        if (!instanceName.all { it.isDigit() || it.uppercaseChar() in 'A'..'F' }) return false
        
        return true
    }
}
