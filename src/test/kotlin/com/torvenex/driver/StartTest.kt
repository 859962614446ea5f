/*
 * Checks where the splash screen sends a launch. routed builds SplashActivity from the launcher
 * intent and joins its thread t, so the route has been decided. It then returns the class name of
 * the next started activity. With nothing saved that is login; with the login flag "True" and
 * version code 99 saved, it is the dashboard.
 */
package com.torvenex.driver

import android.content.Context
import com.torvenex.driver.sub.AmberUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Before fun host() = AppHost.start()
    @After fun clear() = AppHost.stop()

    private fun routed(): String {
        val launcher = AppHost.context.packageManager.getLaunchIntentForPackage(AppHost.context.packageName)!!
        // Without the join, nextStarted could be read before the splash thread has started
        // anything, and the !! would fail.
        Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get().t.join()
        return AppHost.nextStarted()!!.component!!.className
    }

    @Test
    fun nothingSavedRoutesToLogin() {
        assertEquals(LoginActivity::class.java.name, routed())
    }

    @Test
    fun savedLoginRoutesToDashboard() {
        val u = AmberUtils()
        AppHost.context.getSharedPreferences(u.PreferenceName, Context.MODE_PRIVATE).edit().putString(u.LOGINFLAG, "True").commit()
        AppHost.context.getSharedPreferences(u.NewScreenPreference, Context.MODE_PRIVATE).edit().putInt(u.VERSION_CODE, 99).commit()
        assertEquals(MainActivity::class.java.name, routed())
    }
}
