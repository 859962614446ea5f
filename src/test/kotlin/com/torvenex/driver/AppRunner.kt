package com.torvenex.driver

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * RobolectricTestRunner for screens that post with the Apache client the app bundles (httpmime brings httpclient 4.5).
 * android-all still carries the platform's old org.apache.http classes, which a device of API 28+ no longer has on its
 * boot class path; loaded from it, they mix with httpclient 4.5 (IncompatibleClassChangeError at the first request).
 * So org.apache.http comes from the test class path, where the pom puts android-all last. One of its classes is named
 * too, as Robolectric shares a sandbox between configurations that differ only in their packages.
 */
class AppRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("org.apache.http.").doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory").build()
}
