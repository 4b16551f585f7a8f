package com.cymevio.android.data.remote.signaling

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.provider.Settings
import com.cymevio.android.domain.repository.CryptoKeyProvider
import com.cymevio.android.domain.signaling.PeerIdFormat
import com.cymevio.android.domain.signaling.PeerIdGenerator
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Implementation of PeerIdGenerator for Android.
 * Generates and parses peer IDs in format: {userHash64}{perfScore4}-{instanceName64}{publicKey588}
 */
@Singleton
class PeerIdGeneratorImpl @Inject constructor(
    @ApplicationContext private val context: Context,
    private val cryptoKeyProvider: CryptoKeyProvider
) : PeerIdGenerator {

    companion object {
        const val USER_HASH_LENGTH = 64
        @Deprecated("iOS uses variable-length performance scores; use dynamic hyphen detection for parsing")
        const val PERFORMANCE_SCORE_LENGTH = 4
        const val INSTANCE_NAME_LENGTH = 64
        const val PUBLIC_KEY_LENGTH = 588
        private const val SEPARATOR = "-"
        /**
         * Evaluates to 64 + 1 + 1 + 64 = 130: the user hash, at least one score digit, the
         * separator and the instance name, with no public key counted.
         */
        const val MIN_PEER_ID_LENGTH = USER_HASH_LENGTH + 1 + SEPARATOR.length + INSTANCE_NAME_LENGTH
    }

    override fun generatePeerId(
        userHash: String,
        instanceName: String,
        publicKey: String
    ): String {
        // Throws IllegalArgumentException, as no hashing or padding is applied to the user hash.
        require(userHash.length == USER_HASH_LENGTH) {
            "User hash must be exactly $USER_HASH_LENGTH characters, got ${userHash.length}"
        }

        // Instance name must be a SHA256 hash (64 characters)
        // If it's already a hash, use it directly; otherwise, hash it
        // This ensures the instance name portion of the peer ID is always 64 characters
        val hashedInstanceName = if (instanceName.length == INSTANCE_NAME_LENGTH) {
            // Already a 64-character hash, use it directly
            instanceName.uppercase()
        } else {
            // Hash the instance name to ensure it's exactly 64 characters
            cryptoKeyProvider.sha256(instanceName).uppercase()
        }

        // Performance score is zero-padded to at least 4 digits
        val performanceScore = getPerformanceScore()
        // The sum ranges from 1000 (500 + 500) to 9000 (5000 + 4000), so this string is always
        // four digits and the separator always sits at index 68.
        val perfScoreString = performanceScore.toString().padStart(4, '0')

        // Peer ID format: {userHash64}{perfScore4}-{instanceName64}{publicKey588}
        // Uppercase all non-public-key parts
        // Public key is NOT uppercased to preserve base64 encoding
        return "${userHash.uppercase()}$perfScoreString$SEPARATOR$hashedInstanceName$publicKey"
    }

    /**
     * Parsing is delegated to PeerIdFormat so every extractor reads the same layout.
     */
    override fun extractUserHash(peerId: String): String? {
        return PeerIdFormat.extractUserHash(peerId)
    }

    override fun extractPerformanceScore(peerId: String): Int? {
        return PeerIdFormat.extractPerformanceScore(peerId)
    }


    override fun extractInstanceName(peerId: String): String? {
        return PeerIdFormat.extractInstanceName(peerId)
    }

    override fun extractPublicKey(peerId: String): String? {
        return PeerIdFormat.extractPublicKey(peerId)
    }

    override fun isValidPeerId(peerId: String): Boolean {
        return PeerIdFormat.isValidPeerId(peerId)
    }

    private fun getPerformanceScore(): Int {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? android.app.ActivityManager
        // Get total memory in GB
        val memoryInfo = android.app.ActivityManager.MemoryInfo()
        // If the service is unavailable, totalMem stays 0 and the memory score falls to 500.
        activityManager?.getMemoryInfo(memoryInfo)
        val totalMemoryBytes: Long = memoryInfo.totalMem
        // Integer division truncates, so a device reporting slightly under 8 GiB counts as 7 and
        // scores 3000, not 4000.
        val totalMemoryGB: Long = totalMemoryBytes / (1024L * 1024L * 1024L) // Convert to GB
        
        // Get CPU core count
        val cpuCores: Int = Runtime.getRuntime().availableProcessors()
        
        // Calculate base score (0-9999 range for 4-digit format: 0000-9999)
        // Higher performance = higher score
        // Memory: 5000/4000/3000/2000/1500/1000/500
        // CPU cores: 4000/3000/2000/1000/500
        val memoryScore: Int = when {
            totalMemoryGB >= 12L -> 5000  // Very high end (12GB+)
            totalMemoryGB >= 8L -> 4000   // High end (8GB+)
            totalMemoryGB >= 6L -> 3000   // Mid-high (6GB+)
            totalMemoryGB >= 4L -> 2000   // Mid-range (4GB+)
            totalMemoryGB >= 3L -> 1500   // Low-mid (3GB+)
            totalMemoryGB >= 2L -> 1000   // Low (2GB+)
            else -> 500                    // Very low (<2GB)
        }
        
        val cpuScore: Int = when {
            cpuCores >= 8 -> 4000         // 8+ cores
            cpuCores >= 6 -> 3000         // 6-7 cores
            cpuCores >= 4 -> 2000         // 4-5 cores
            cpuCores >= 2 -> 1000         // 2-3 cores
            else -> 500                    // 1 core (very old device)
        }
        
        // Calculate total score (capped at 9999 for 4-digit format)
        val totalScore = (memoryScore + cpuScore).coerceIn(0, 9999)
        
        return totalScore.toInt()
    }

    /**
     * Components are joined with no delimiter, and their order is part of the result, so
     * reordering them changes every device's identifier.
     */
    override fun createInstanceIdentifier(): String {
        // Create instance identifier from Android-specific identifiers
        
        val androidId = try {
            // A null ANDROID_ID or a failed lookup yields an empty string, leaving the identifier
            // built from the Build fields only.
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        } catch (e: Exception) {
            ""
        }
        
        // Combine device identifiers: Manufacturer + Model + Device + Fingerprint + Android ID
        val instanceComponents = listOf(
            Build.MANUFACTURER,
            Build.MODEL,
            Build.DEVICE,
            Build.FINGERPRINT,
            androidId
        )
        
        // Join all components to create a single instance identifier string
        return instanceComponents.joinToString("")
    }
}
