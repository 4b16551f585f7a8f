package com.cymevio.android.util

import androidx.core.content.FileProvider
import org.junit.rules.ExternalResource

/**
 * FileProvider keeps each authority's roots in a static cache, and every Robolectric test has its
 * own filesDir: a test that opens files through the app's FileProvider empties the cache around
 * itself, so no test meets another's roots.
 */
fun forgetFileProviderRoots() {
    val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
    synchronized(cache.get(null)!!) { (cache.get(null) as MutableMap<*, *>).clear() }
}

/** Forgets FileProvider's roots before and after each test of the class that holds it. */
class ForgetFileProviderRoots : ExternalResource() {
    override fun before() = forgetFileProviderRoots()

    override fun after() = forgetFileProviderRoots()
}
