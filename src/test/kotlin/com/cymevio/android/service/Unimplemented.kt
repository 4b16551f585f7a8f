package com.cymevio.android.service

import java.lang.reflect.Proxy

/**
 * Delegate for test stand-ins of domain interfaces whose implementation is not built yet: a test
 * overrides the members its job reads (`object : X by unimplemented() { … }`), and any other
 * member fails loudly when called.
 */
inline fun <reified T : Any> unimplemented(): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
        throw UnsupportedOperationException("${T::class.simpleName}.${method.name} is not part of this test")
    } as T
