package com.cymevio.android.service.webrtc

/**
 * Adds Google WebRTC bitrate hint fmtp params for video payload types.
 */
internal object SdpVideoBitrateHints {

    private val PRIMARY_VIDEO_CODECS = setOf("VP8", "VP9", "H264", "AV1", "H265")

    /**
     * Uses two passes. The first collects primary video payload types and those that already have
     * an fmtp line. The second rewrites lines in the same order.
     */
    fun apply(sdp: String): String {
        // Values are in kbps: start 1000, max 2500, min 100.
        val hints = "x-google-start-bitrate=1000;x-google-max-bitrate=2500;x-google-min-bitrate=100"
        val lines = sdp.split("\r\n")
        val videoPayloadTypes = mutableSetOf<String>()
        val payloadTypesWithFmtp = mutableSetOf<String>()
        var inVideoSection = false

        for (line in lines) {
            if (line.startsWith("m=")) {
                // Any m= line ends the video section, so attributes of audio or application
                // sections are never touched.
                inVideoSection = line.startsWith("m=video")
            }
            if (!inVideoSection) continue

            if (line.startsWith("a=rtpmap:")) {
                // a=rtpmap:<pt> <codec>/<rate> — restrict to primary video codecs (not rtx/red/ulpfec)
                val rest = line.removePrefix("a=rtpmap:")
                val spaceIdx = rest.indexOf(' ')
                if (spaceIdx > 0) {
                    val pt = rest.substring(0, spaceIdx)
                    val codecPart = rest.substring(spaceIdx + 1)
                    val codecName = codecPart.substringBefore('/').uppercase()
                    if (codecName in PRIMARY_VIDEO_CODECS) {
                        videoPayloadTypes.add(pt)
                    }
                }
            } else if (line.startsWith("a=fmtp:")) {
                val rest = line.removePrefix("a=fmtp:")
                // The payload type is the text before the first space. An fmtp line with no space
                // uses the whole remainder.
                val pt = rest.substringBefore(' ').let { if (it.isEmpty()) rest else it }
                payloadTypesWithFmtp.add(pt)
            }
        }

        // With no primary video codec, e.g. an audio-only offer, the input is returned as-is.
        if (videoPayloadTypes.isEmpty()) return sdp

        // Append hints to existing fmtp lines and add fmtp after rtpmap for PTs that lack one
        val result = mutableListOf<String>()
        var currentSection = ""
        for (line in lines) {
            if (line.startsWith("m=")) {
                currentSection = when {
                    line.startsWith("m=video") -> "video"
                    else -> ""
                }
            }

            if (currentSection == "video" && line.startsWith("a=fmtp:")) {
                // Existing fmtp line for a primary video PT: append hints unless already present
                val rest = line.removePrefix("a=fmtp:")
                val pt = rest.substringBefore(' ').let { if (it.isEmpty()) rest else it }
                if (pt in videoPayloadTypes) {
                    // Lines that already carry x-google-max-bitrate are kept, so applying twice
                    // adds nothing. Example: "a=fmtp:96 profile-id=0" becomes "a=fmtp:96
                    // profile-id=0;x-google-start-bitrate=1000;…".
                    result.add(if (line.contains("x-google-max-bitrate")) line else "$line;$hints")
                    continue
                }
            }

            result.add(line)

            // Add fmtp after rtpmap for video PTs without existing fmtp lines
            if (currentSection == "video" && line.startsWith("a=rtpmap:")) {
                val rest = line.removePrefix("a=rtpmap:")
                val spaceIdx = rest.indexOf(' ')
                if (spaceIdx > 0) {
                    val pt = rest.substring(0, spaceIdx)
                    if (pt in videoPayloadTypes && pt !in payloadTypesWithFmtp) {
                        // Inserted directly after its rtpmap, e.g. "a=rtpmap:96 VP8/90000" is
                        // followed by "a=fmtp:96 x-google-start-bitrate=1000;…".
                        result.add("a=fmtp:$pt $hints")
                    }
                }
            }
        }

        // split kept the trailing empty element, so a final CRLF survives the rejoin.
        return result.joinToString("\r\n")
    }
}
