package com.cymevio.android.domain.model

sealed class MediaLocation {
    abstract val encoded: String

    data class File(val path: String) : MediaLocation() {
        /**
         * parse strips this prefix and recovers the same path.
         */
        override val encoded: String = "file://$path"
    }

    data class Content(val uriString: String) : MediaLocation() {
        override val encoded: String = uriString
    }

    companion object {
        fun forFilePath(path: String) = File(path)

        fun forContentUri(uriString: String) = Content(uriString)

        fun parse(encoded: String): MediaLocation =
            if (encoded.startsWith("file://")) File(encoded.removePrefix("file://"))
            else Content(encoded)
    }
}
