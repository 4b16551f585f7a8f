/*
 * Dagger factory that builds PeerJSClientImpl from a Context, an OkHttpClient, a
 * NetworkStatusProvider and a JitterClock. It keeps a Provider for each and resolves them when get
 * is called.
 */
package com.cymevio.android.data.remote.signaling;

import android.content.Context;

import com.cymevio.android.util.JitterClock;
import com.cymevio.android.util.NetworkStatusProvider;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class PeerJSClientImpl_Factory implements Factory<PeerJSClientImpl> {
  private final Provider<Context> contextProvider;

  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<NetworkStatusProvider> networkStatusProvider;

  private final Provider<JitterClock> jitterClockProvider;

  public PeerJSClientImpl_Factory(Provider<Context> contextProvider,
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<NetworkStatusProvider> networkStatusProvider,
      Provider<JitterClock> jitterClockProvider) {
    this.contextProvider = contextProvider;
    this.okHttpClientProvider = okHttpClientProvider;
    this.networkStatusProvider = networkStatusProvider;
    this.jitterClockProvider = jitterClockProvider;
  }

  @Override
  public PeerJSClientImpl get() {
    // All four providers are read on every call, and the results are passed in constructor order,
    // so each get returns a new client. Whether the HTTP client or the clock is shared depends on
    // the scope of its provider.
    return newInstance(contextProvider.get(), okHttpClientProvider.get(), networkStatusProvider.get(), jitterClockProvider.get());
  }

  public static PeerJSClientImpl_Factory create(Provider<Context> contextProvider,
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<NetworkStatusProvider> networkStatusProvider,
      Provider<JitterClock> jitterClockProvider) {
    // Only stores the providers; nothing is resolved until get runs.
    return new PeerJSClientImpl_Factory(contextProvider, okHttpClientProvider, networkStatusProvider, jitterClockProvider);
  }

  public static PeerJSClientImpl newInstance(Context context, OkHttpClient okHttpClient,
      NetworkStatusProvider networkStatusProvider, JitterClock jitterClock) {
    // Argument order must match the PeerJSClientImpl constructor: context, HTTP client, network
    // status, then clock.
    return new PeerJSClientImpl(context, okHttpClient, networkStatusProvider, jitterClock);
  }
}
