/*
 * Tests MainActivity under Robolectric against a server process whose first output line is stored
 * as the "video.portal" base URL; each test polls the main looper until a PlayerView appears or
 * the activity finishes.
 */
package com.mitetor

import android.content.Intent
import android.os.SystemClock
import android.view.View
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowLooper.idleMainLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Each test instance starts its own process; readLine blocks until that first line arrives.
     */
    val url = ProcessBuilder("timeout", "60", "python3", "stubs/portal.py", "0").start().inputReader().readLine()
        .also { System.setProperty("video.portal", it) }

    fun launch(id: String) = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("videoId", id)).setup()

    /**
     * Up to 400 rounds, each sleeping 5 ms and advancing the shadow clock 10 ms before running
     * main-looper work; throws NoSuchElementException if get stays null.
     */
    fun <T> until(get: () -> T?) = (1..400).firstNotNullOf { Thread.sleep(5); SystemClock.sleep(10); idleMainLooper(); get() }

    fun playerView(a: MainActivity) = a.findViewById<View>(androidx.media3.ui.R.id.exo_content_frame)?.parent as PlayerView?

    @Test fun playsTheLookedUpVideoAndClosesAtItsEnd() {
        val c = launch("a b")
        val player = until { playerView(c.get()) }.player as ExoPlayer
        // The space in the id must reach the URI percent-encoded.
        assertEquals("$url/videos/a%20b.mp4", "${player.currentMediaItem!!.localConfiguration!!.uri}")
        until { c.get().takeIf { it.isFinishing } }
        c.destroy()
        assertTrue(player.isReleased)
    }

    @Test fun failedLookupShowsNothingAndBackCloses() {
        val a = launch("missing").get()
        assertTrue(runCatching { until { playerView(a) } }.isFailure)
        assertFalse(a.isFinishing)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }
}
