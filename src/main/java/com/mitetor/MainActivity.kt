/*
 * Reads a video id from the launching intent, asks a web endpoint for that video's URL, and plays
 * it full-screen with ExoPlayer. The fetch runs on the IO dispatcher and writes the result into
 * Compose state. Once that state holds a URL, a player is built, shown in a PlayerView and
 * released when it leaves composition. The activity finishes when playback ends.
 */
package com.mitetor

import android.app.Activity
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty id, which is still sent to the endpoint.
        setContent { VideoPlayerFromApi(intent.getStringExtra("videoId") ?: "") }
    }
}

@Composable
fun VideoPlayerFromApi(videoId: String) {
    val context = LocalContext.current
    var videoURL by remember { mutableStateOf<String?>(null) }
    // Disabled, so this never intercepts back and default back handling applies.
    BackHandler(enabled = false) {
        (context as? Activity)?.finish()
    }
    // Keyed on videoId, so a new id cancels and restarts the fetch.
    LaunchedEffect(videoId) {
        withContext(Dispatchers.IO) {
            try {
                // The base comes from the "video.portal" system property or the default. The id is
                // URL-encoded, so "a b" is sent as "a+b".
                val apiUrl = System.getProperty("video.portal", "https://video-portal.example") + "/wp-json/hm26/v1/get-video?id=" +
                    URLEncoder.encode(videoId, "UTF-8")
                val response = URL(apiUrl).readText(Charsets.UTF_8)
                val json = JSONObject(response)
                // لو رجع لينك فيه Backslashes، هنحولها لـ /
                videoURL = json.getString("video_url").replace("\\", "/")
            } catch (e: Exception) {
                // On any network, JSON or missing-key failure videoURL stays null and nothing is
                // drawn.
                e.printStackTrace()
            }
        }
    }

    videoURL?.let { url ->
        val player = remember(url) {
            ExoPlayer.Builder(context).build().apply {
                setMediaItem(MediaItem.fromUri(url))
                prepare()
                playWhenReady = true

                // لما الفيديو يخلص -> اقفل
                addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(state: Int) {
                        if (state == Player.STATE_ENDED) {
                            (context as? Activity)?.finish()
                        }
                    }
                })
            }
        }

        AndroidView(
            factory = {
                PlayerView(it).apply {
                    this.player = player
                    useController = true
                }
            },
            update = { it.player = player },
            modifier = Modifier.fillMaxSize()
        )

        // Releases the old player when the URL changes or the composable leaves.
        DisposableEffect(player) {
            onDispose {
                player.release()
            }
        }
    }
}
