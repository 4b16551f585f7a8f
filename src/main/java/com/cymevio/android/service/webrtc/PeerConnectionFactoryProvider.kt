package com.cymevio.android.service.webrtc

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory

/**
 * Provider for creating shared PeerConnectionFactory and EglBase instances.
 * These should be initialized once and shared across all peer connections.
 */
@Singleton
class PeerConnectionFactoryProvider @Inject constructor(
    @ApplicationContext private val context: Context
) {

    /**
     * Created on first use and never released, so the EGL context lives as long as this singleton.
     */
    private val eglBaseContext: EglBase by lazy { EglBase.create() }

    /**
     * Built on the first getFactory call. Lazy's default synchronized mode keeps concurrent first
     * calls from running PeerConnectionFactory.initialize twice.
     */
    private val _peerConnectionFactory: PeerConnectionFactory by lazy {
        val options = PeerConnectionFactory.InitializationOptions.builder(context)
            .setEnableInternalTracer(false)
            .createInitializationOptions()

        // Must run before builder().createPeerConnectionFactory(), which needs WebRTC's native
        // side initialized.
        PeerConnectionFactory.initialize(options)

        // The flags enable the Intel VP8 encoder and H.264 High profile.
        val encoderFactory = DefaultVideoEncoderFactory(
            eglBaseContext.eglBaseContext,
            true,
            true
        )
        val decoderFactory = DefaultVideoDecoderFactory(
            eglBaseContext.eglBaseContext
        )

        PeerConnectionFactory.builder()
            .setVideoEncoderFactory(encoderFactory)
            .setVideoDecoderFactory(decoderFactory)
            .createPeerConnectionFactory()
    }

    /**
     * Get the shared PeerConnectionFactory instance.
     * This should be used when creating peer connections.
     */
    fun getFactory(): PeerConnectionFactory {
        return _peerConnectionFactory
    }

    /**
     * Get the shared EglBase instance.
     */
    fun getEglBase(): EglBase {
        return eglBaseContext
    }
}
