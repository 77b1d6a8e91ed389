package expo.modules.speakersounds

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioRouting
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Plays local sound effects with `MediaPlayer`, optionally preferring the
 * built-in speaker as the output device.
 */
class SpeakerSoundsModule : Module() {
  companion object {
    private const val TAG = "SpeakerSounds"
  }

  /** Started players, keyed by caller-supplied sound id. */
  private val players = ConcurrentHashMap<String, Held>()

  /** Routing watches keyed by the player they observe. */
  private val routingWatches = ConcurrentHashMap<MediaPlayer, RoutingWatch>()

  /** The highest invalidated token per sound id. Each id keeps one entry. */
  private val minToken = ConcurrentHashMap<String, Long>()

  /** Serializes token and player-table transitions across callback threads. */
  private val gate = Any()

  /** Audio work and MediaPlayer callbacks run on one thread. */
  private val audioThread = HandlerThread("monsterdriver-speaker-sounds").also { it.start() }
  private val audioHandler = Handler(audioThread.looper)

  override fun definition() = ModuleDefinition {
    Name("SpeakerSounds")

    // Plays a local sound effect and resolves to the route that was used.
    //
    // `token` is the caller's current request number. Higher numbers win, and
    // `token = 1` marks a session's first play request.
    AsyncFunction("play") { soundId: String, token: Double, path: String, loop: Boolean, volume: Double, preferBuiltinSpeaker: Boolean ->
      val number = token.toLong()
      // A first request clears the previous session's floor.
      if (number == 1L) {
        synchronized(gate) { minToken.remove(soundId) }
      }
      // Written inside the audio block and read after runAudio returns, so it is "stopped" only if
      // start never assigned it.
      var route = "stopped"
      runAudio(soundId to number) {
        route = start(
          soundId,
          number,
          path,
          loop,
          volume.toFloat().coerceIn(0f, 1f),
          preferBuiltinSpeaker,
        )
      }
      route
    }

    // Stops a playing sound. Requests with a token up to `token` are
    // invalidated, so their delayed work cannot start a player.
    AsyncFunction("stop") { soundId: String, token: Double ->
      val number = token.toLong()
      synchronized(gate) {
        // For a first stop, the old floor is cleared and then set to 1, so only token 1 is
        // blocked. Example: stop(id, 3) sets the floor to 3, so play tokens 2 and 3 are rejected
        // and 4 plays.
        if (number == 1L) minToken.remove(soundId)
        invalidate(soundId, number)
      }
      runAudio { releaseOlder(soundId, number) }
    }

    // Sets the volume of a playing sound without restarting it, clamped to 0..1.
    AsyncFunction("setVolume") { soundId: String, volume: Double ->
      val v = volume.toFloat().coerceIn(0f, 1f)
      runAudio {
        players[soundId]?.player?.setVolume(v, v)
      }
    }

    // Release every player on the audio thread, then let the thread quit.
    OnDestroy {
      runAudio {
        players.keys.toList().forEach { soundId ->
          releaseOlder(soundId, Long.MAX_VALUE)
        }
      }
      // quitSafely still runs messages already posted, so the release block above finishes first.
      audioThread.quitSafely()
    }
  }

  private fun start(
    soundId: String,
    token: Long,
    rawPath: String,
    loop: Boolean,
    volume: Float,
    preferBuiltinSpeaker: Boolean,
  ): String {
    // Checked before building a player, so stale requests do no audio work.
    if (!fresh(soundId, token)) return "stopped"
    val path = localPath(rawPath)
    val context = appContext.reactContext
      ?: throw IllegalStateException("Android context is not available.")
    // Look up the built-in speaker only when the caller asks for it.
    val speaker = if (preferBuiltinSpeaker) findBuiltinSpeaker(context) else null
    // setPreferredDevice on MediaPlayer needs API 28.
    val enforceRoute = preferBuiltinSpeaker && speaker != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
    if (preferBuiltinSpeaker && !enforceRoute) {
      Log.i(TAG, "No built-in speaker device to prefer. Using normal playback.")
    }
    var (player, routed) = preparePlayer(
      path,
      if (enforceRoute) AudioAttributes.USAGE_ASSISTANCE_SONIFICATION
      else AudioAttributes.USAGE_MEDIA,
      if (enforceRoute) speaker else null,
      loop,
      volume,
    )
    // A route rejected by setPreferredDevice falls through to the plain retry even while the
    // request is still fresh.
    if (fresh(soundId, token) && (!enforceRoute || routed)) {
      if (!publish(soundId, token, player, if (enforceRoute) speaker else null)) return "stopped"
      return if (enforceRoute) "builtin_speaker" else "system"
    }
    // The rejected player is released before the fallback is prepared, so at most one prepared
    // player exists at a time.
    releasePlayer(player)
    if (!fresh(soundId, token)) return "stopped"

    // The device preference was rejected: retry with a plain media player.
    Log.i(TAG, "setPreferredDevice was not accepted. Using normal playback.")
    player = preparePlayer(path, AudioAttributes.USAGE_MEDIA, null, loop, volume).first
    if (!fresh(soundId, token)) {
      releasePlayer(player)
      return "stopped"
    }
    return if (publish(soundId, token, player, null)) "system" else "stopped"
  }

  /**
   * Build and configure a player. On any failure the player is released
   * before the error propagates, so a throwing `setDataSource`/`prepare`
   * never leaks a native player. Returns the player and whether route
   * enforcement succeeded.
   */
  private fun preparePlayer(
    path: String,
    usage: Int,
    device: AudioDeviceInfo?,
    loop: Boolean,
    volume: Float,
  ): Pair<MediaPlayer, Boolean> {
    // Created outside the try; if the constructor throws there is nothing to release.
    val player = MediaPlayer()
    try {
      player.setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(usage)
          .setContentType(
            if (usage == AudioAttributes.USAGE_MEDIA) {
              AudioAttributes.CONTENT_TYPE_MUSIC
            } else {
              AudioAttributes.CONTENT_TYPE_SONIFICATION
            },
          )
          .build(),
      )
      player.setDataSource(path)
      val routed = if (device != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        player.setPreferredDevice(device)
      } else {
        true
      }
      player.isLooping = loop
      player.setVolume(volume, volume)
      player.setOnErrorListener { _, _, _ ->
        Log.w(TAG, "MediaPlayer error for a sound effect.")
        // Returning true marks the error handled, so MediaPlayer does not also call a completion
        // listener.
        true
      }
      // Synchronous prepare blocks the audio thread until the local file is ready.
      player.prepare()
      return player to routed
    } catch (e: Throwable) {
      releasePlayer(player)
      throw e
    }
  }

  /**
   * Publish a prepared player for this request and start it under the gate, or
   * release it if a newer request or teardown invalidated the request. Returns
   * true only when the player is currently registered. The routing watch is
   * installed right after `start()`.
   */
  private fun publish(soundId: String, token: Long, player: MediaPlayer, device: AudioDeviceInfo?): Boolean {
    var playing = false
    try {
      // The gate is held across the freshness check, start and registration, so a stop or timeout
      // cannot invalidate this token between the check and the table update.
      synchronized(gate) {
        if (fresh(soundId, token)) {
          // Set before start() so the outer catch knows this player was being started and releases
          // it.
          playing = true
          try {
            player.start()
            if (device != null) watchRouting(soundId, token, player, device)
            // Release the player this one replaces, unless it is the same player.
            val replaced = players.put(soundId, Held(token, player))
            // The replaced player is released only after the new one is registered, so the id
            // keeps one owned player.
            if (replaced != null && replaced.player !== player) releasePlayer(replaced.player)
          } catch (e: Throwable) {
            // If start/watch/put failed after registering this player, remove
            // only that entry.
            val registered = players[soundId]
            // remove(key, value) drops only this player's entry, not one registered by another
            // request.
            if (registered?.player === player) players.remove(soundId, registered)
            throw e
          }
        }
      }
    } catch (e: Throwable) {
      // A failure while starting leaves this player unowned.
      if (playing) releasePlayer(player)
      throw e
    }
    // A stale request never registers its player, so it is released here.
    if (!playing) releasePlayer(player)
    return playing
  }

  /** Steer playback back to the built-in speaker if Android routes it elsewhere. */
  private fun watchRouting(soundId: String, token: Long, player: MediaPlayer, speaker: AudioDeviceInfo) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return

    // Re-prefer the speaker at most once per player.
    var recoveryStarted = false
    val watch = RoutingWatch(soundId, token)
    val managedRouting = AudioRouting.OnRoutingChangedListener { routing ->
      if (recoveryStarted || !stillCurrent(watch, player)) return@OnRoutingChangedListener
      try {
        // TYPE_BUILTIN_SPEAKER is 2.
        val accepted = routing.routedDevice
        if (accepted == null || accepted.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) return@OnRoutingChangedListener
        // Set before posting, so later routing changes for this player post nothing more.
        recoveryStarted = true

        // Recheck the exact player and token once the posted work runs.
        audioHandler.post {
          if (!stillCurrent(watch, player)) return@post
          try {
            routing.setPreferredDevice(speaker)
          } catch (_: Exception) {
            // Keep playing on the current route.
          }
        }
      } catch (_: Exception) {
        // Routing failures never stop the sound.
      }
    }
    watch.listener = managedRouting
    player.addOnRoutingChangedListener(managedRouting, audioHandler)
    // Stored so releasePlayer can mark the watch released and detach its listener.
    routingWatches[player] = watch
  }

  private fun stillCurrent(watch: RoutingWatch, player: MediaPlayer): Boolean {
    // A watch counts only while unreleased, its token is above the floor, and the table still
    // holds this exact player with this token.
    if (watch.released || !fresh(watch.soundId, watch.token)) return false
    val current = players[watch.soundId]
    return current?.player === player && current.token == watch.token
  }

  /** Return the built-in speaker output device, if Android exposes one. */
  private fun findBuiltinSpeaker(context: Context): AudioDeviceInfo? {
    val audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return null
    return audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).firstOrNull {
      it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
    }
  }

  private fun invalidate(soundId: String, token: Long) {
    // The floor only rises; only a token of 1 in play or stop removes it.
    minToken.merge(soundId, token) { current, next -> maxOf(current, next) }
  }

  // An id with no floor accepts any positive token.
  private fun fresh(soundId: String, token: Long) = token > (minToken[soundId] ?: 0L)

  /**
   * Remove and release the player registered for `soundId` if it was started
   * with a token no newer than `token`.
   */
  internal fun releaseOlder(soundId: String, token: Long) {
    val held = players[soundId] ?: return
    // A player started by a newer token stays playing.
    if (held.token > token) return
    // Remove only this exact entry, so a player registered meanwhile stays.
    if (!players.remove(soundId, held)) return
    releasePlayer(held.player)
  }

  private fun releasePlayer(player: MediaPlayer) {
    // Mark the watch released first so a pending routing callback does nothing.
    routingWatches.remove(player)?.let { watch ->
      watch.released = true
      watch.listener?.let { listener ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          try {
            player.removeOnRoutingChangedListener(listener)
          } catch (_: Exception) {
            // The watch is already marked released.
          }
        }
      }
    }
    try {
      // stop() is called only on a playing player; release() follows either way.
      if (player.isPlaying) player.stop()
    } catch (_: IllegalStateException) {
      // Already errored or released; release still cleans up this object.
    }
    try {
      player.release()
    } catch (_: Exception) {
    }
  }

  /** Accept only local file paths and `file` URIs. */
  private fun localPath(raw: String): String {
    val url = Uri.parse(raw)
    val scheme = url.scheme
    if (scheme == "http" || scheme == "https") {
      throw IllegalArgumentException("Only a local sound file can be played.")
    }
    if (scheme != null && scheme != "file") {
      throw IllegalArgumentException("Sound path must be a local file.")
    }
    return url.path ?: raw.removePrefix("file://")
  }

  /**
   * Run `block` on the audio thread and wait up to 5 s for it. When called
   * from the audio thread itself, the block runs inline.
   *
   * On timeout, the play request named by `abandonOnTimeout` is invalidated
   * and any player it already registered is released.
   */
  private fun runAudio(abandonOnTimeout: Pair<String, Long>? = null, block: () -> Unit) {
    // Posting and then waiting from the audio thread itself would block its own looper until the
    // timeout, so the block runs inline here.
    if (Thread.currentThread() === audioThread) {
      block()
      return
    }
    val latch = CountDownLatch(1)
    // Written on the audio thread and read after await; the countdown happens-before await
    // returns, so the caller sees the write.
    var failure: Throwable? = null
    audioHandler.post {
      try {
        block()
      } catch (e: Throwable) {
        failure = e
      } finally {
        latch.countDown()
      }
    }
    // On timeout the block may still run later. Raising the floor under the gate makes its publish
    // see a stale token and release its player, and any player it already registered is released
    // now.
    if (!latch.await(5, TimeUnit.SECONDS)) {
      abandonOnTimeout?.let { (soundId, token) ->
        synchronized(gate) {
          invalidate(soundId, token)
          releaseOlder(soundId, token)
        }
      }
      throw IllegalStateException("Sound playback timed out.")
    }
    // Rethrows the block's error on the calling thread.
    failure?.let { throw it }
  }
}

/** The player registered for a sound id, with the token that started it. */
private class Held(val token: Long, val player: MediaPlayer)

/** A routing listener's view of the player it watches. */
private class RoutingWatch(val soundId: String, val token: Long) {
  // Set by releasePlayer on whichever thread releases, read by routing callbacks.
  @Volatile var released = false
  var listener: AudioRouting.OnRoutingChangedListener? = null
}
