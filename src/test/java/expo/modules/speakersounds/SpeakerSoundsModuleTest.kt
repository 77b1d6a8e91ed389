/*
 * Checks SpeakerSoundsModule's functions through the definition. Before each test, setUp gives it
 * a Phone with a sink speaker and a temporary ping.wav. Every call goes through call, which
 * registers file arguments and passes the arguments as one list, so tokens and volumes arrive as
 * Doubles, as from JavaScript. Players are inspected through their ShadowMediaPlayer state, where
 * END means released. Each test ends with the module's OnDestroy unless the test already ran it.
 */
package expo.modules.speakersounds

import android.media.AudioDeviceInfo
import android.media.MediaPlayer
import expo.modules.kotlin.modules.AppContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class SpeakerSoundsModuleTest {
  @get:Rule val folder = TemporaryFolder()

  private val context = RuntimeEnvironment.getApplication()
  private lateinit var phone: Phone
  private lateinit var module: SpeakerSoundsModule
  /**
   * Lazy, so the definition is built on the first call, after setUp has set the context, and is
   * then reused for the rest of the test.
   */
  private val definition by lazy { module.definition() }
  /**
   * Keeps tearDown from running OnDestroy a second time after a test called destroy.
   */
  private var destroyed = false
  private lateinit var path: String

  @Before
  fun setUp() {
    phone = Phone(context)
    phone.setSpeaker(sink = true)
    module = SpeakerSoundsModule()
    module.appContext = AppContext(context)
    path = folder.newFile("ping.wav").path
  }

  @After
  fun tearDown() {
    if (!destroyed) destroy()
  }

  private fun call(name: String, vararg args: Any?): Any? {
    phone.addSoundFiles(args.toList())
    return definition.functions.getValue(name)(args.toList())
  }

  /**
   * Arguments in play's order: id, token, path, loop, volume, speaker; the token goes as a Double.
   */
  private fun play(id: String, token: Int, loop: Boolean = false, volume: Double = 1.0, speaker: Boolean = false) =
    call("play", id, token.toDouble(), path, loop, volume, speaker)

  private fun destroy() {
    destroyed = true
    definition.onDestroy!!.invoke()
  }

  private fun state(player: MediaPlayer) = shadowOf(player).state

  @Test
  fun playsLocalSound() {
    assertEquals("system", play("ping", 1, loop = true, volume = 1.7))
    assertEquals("system", call("play", "click", 1.0, "file://$path", false, 0.5, false))
    // playing keeps creation order, so ping comes first.
    val (ping, click) = phone.playing()
    assertTrue(ping.isLooping)
    assertEquals(1f, shadowOf(ping).leftVolume)
    assertFalse(click.isLooping)
    assertEquals(0.5f, shadowOf(click).leftVolume)
    assertNull(ping.preferredDevice)
  }

  @Test
  fun playsOnBuiltinSpeakerWhenThePhoneAcceptsIt() {
    // The result names the route taken: builtin_speaker when the phone's speaker accepts it,
    // system otherwise.
    assertEquals("builtin_speaker", play("ping", 1, speaker = true))
    assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, phone.playing().single().preferredDevice.type)

    phone.setSpeaker(sink = null)
    // With no output device the speaker request falls back to system; single() holds because token
    // 2 replaced the player of token 1.
    assertEquals("system", play("ping", 2, speaker = true))
    assertNull(phone.playing().single().preferredDevice)

    // A speaker that refuses the route: the rejected player is released and a plain one plays.
    phone.setSpeaker(sink = false)
    val before = phone.players.size
    assertEquals("system", play("ping", 3, speaker = true))
    // The refused attempt and its fallback make exactly two new players since before.
    val (rejected, plain) = phone.players.drop(before)
    assertEquals(ShadowMediaPlayer.State.END, state(rejected))
    assertEquals(listOf(plain), phone.playing())
    assertNull(plain.preferredDevice)
  }

  @Test
  fun stopReleasesOnlyPlayersUpToItsToken() {
    play("ping", 1)
    // Stop 2 covers play 1, so that player is released.
    call("stop", "ping", 2.0)
    assertEquals(ShadowMediaPlayer.State.END, state(phone.players.single()))

    play("ping", 5)
    // Stop 3 does not reach play 5, so the newest player keeps playing.
    call("stop", "ping", 3.0)
    assertEquals(listOf(phone.players.last()), phone.playing())
  }

  @Test
  fun setVolumeChangesThePlayingSound() {
    play("ping", 1)
    // -1.0 reaches the player as 0, the low end of the clamp.
    call("setVolume", "ping", -1.0)
    assertEquals(0f, shadowOf(phone.playing().single()).leftVolume)
    call("setVolume", "ping", 0.25)
    assertEquals(0.25f, shadowOf(phone.playing().single()).leftVolume)
    // An id with no player: nothing is created or changed.
    call("setVolume", "click", 0.5)
    assertEquals(1, phone.players.size)
    assertEquals(0.25f, shadowOf(phone.playing().single()).leftVolume)
  }

  @Test
  fun teardownReleasesEveryPlayer() {
    play("ping", 1)
    play("click", 1, speaker = true)
    destroy()
    assertEquals(listOf(ShadowMediaPlayer.State.END, ShadowMediaPlayer.State.END), phone.players.map(::state))
  }

  /** Answers getRoutedDevice with [routed] and counts the routes asked of the player. */
  @Implements(MediaPlayer::class)
  class ShadowRoutedMediaPlayer : ShadowMediaPlayer() {
    companion object {
      /**
       * Kept on the companion because Robolectric creates the shadow itself; the test sets both
       * before it plays.
       */
      var routed: AudioDeviceInfo? = null
      val routeRequests = AtomicInteger()
    }

    @Implementation
    protected fun getRoutedDevice(): AudioDeviceInfo? = routed

    @Implementation
    override fun native_setOutputDevice(deviceId: Int): Boolean {
      routeRequests.incrementAndGet()
      return super.native_setOutputDevice(deviceId)
    }
  }

  @Test
  @Config(shadows = [ShadowRoutedMediaPlayer::class])
  fun speakerIsPreferredAgainOnceWhenRoutedAway() {
    ShadowRoutedMediaPlayer.routeRequests.set(0)
    // The player always reports wired headphones, so a speaker request looks routed away.
    ShadowRoutedMediaPlayer.routed =
      AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build()
    play("ping", 1, speaker = true)
    val player = phone.playing().single()
    // One request so far, from play itself.
    assertEquals(1, ShadowRoutedMediaPlayer.routeRequests.get())

    fun routeChangeSettled(routing: MediaPlayer) {
      // Invokes MediaPlayer's own routing broadcast reflectively, as the platform would on a route
      // change.
      ReflectionHelpers.callInstanceMethod<Any>(routing, "broadcastRoutingChange")
      // The listener and the recovery it posts run on the audio thread, before later calls.
      repeat(2) { call("setVolume", "none", 1.0) }
    }
    routeChangeSettled(player)
    // The first change sends the player back to the speaker once, making 2.
    assertEquals(2, ShadowRoutedMediaPlayer.routeRequests.get())
    routeChangeSettled(player)
    // A second change adds no request: the recovery happens only once per player.
    assertEquals(2, ShadowRoutedMediaPlayer.routeRequests.get())

    // A released player's watch does nothing.
    play("click", 1, speaker = true)
    val click = phone.playing().last()
    call("stop", "click", 1.0)
    routeChangeSettled(click)
    // Still 3: the ping play, its one recovery and the click play; the stopped click's watch adds
    // none.
    assertEquals(3, ShadowRoutedMediaPlayer.routeRequests.get())
  }

  @Test
  fun tokensDecideWhichRequestsPlay() {
    play("ping", 1)
    call("stop", "ping", 3.0)
    val started = phone.players.size
    // After stop 3, tokens 2 and 3 are at or below the floor, return stopped and create no player;
    // token 4 plays.
    assertEquals("stopped", play("ping", 2))
    assertEquals("stopped", play("ping", 3))
    assertEquals(started, phone.players.size)
    assertEquals("system", play("ping", 4))

    // A first request clears the floor, for play and for stop.
    call("stop", "ping", 9.0)
    // Token 1 starts over instead of being compared with the floor of 9, so it plays.
    assertEquals("system", play("ping", 1))
    call("stop", "ping", 9.0)
    // Stop 1 also starts over, so play 2 is then above the floor and plays.
    call("stop", "ping", 1.0)
    assertEquals("system", play("ping", 2))

    // A newer play replaces the older player of its id; other ids are independent.
    val older = phone.playing().single()
    play("ping", 3)
    val newer = phone.players.last()
    play("click", 1)
    call("stop", "click", 1.0)
    // older ended because play 3 replaced it; the click stop touched only click's player.
    assertEquals(ShadowMediaPlayer.State.END, state(older))
    assertEquals(listOf(newer), phone.playing())
  }

  @Test
  fun refusesWhatIsNotALocalFile() {
    for (url in listOf("http://example.org/a.wav", "https://example.org/a.wav")) {
      val e = assertThrows(IllegalArgumentException::class.java) { call("play", "x", 1.0, url, false, 1.0, false) }
      assertEquals("Only a local sound file can be played.", e.message)
    }
    val e = assertThrows(IllegalArgumentException::class.java) {
      call("play", "x", 1.0, "content://media/a.wav", false, 1.0, false)
    }
    assertEquals("Sound path must be a local file.", e.message)

    // A missing file fails in setDataSource, and its player is released.
    assertThrows(IllegalArgumentException::class.java) {
      call("play", "x", 1.0, "${folder.root}/missing.wav", false, 1.0, false)
    }
    // The only player made so far is the missing file's, and it ended released.
    assertEquals(listOf(ShadowMediaPlayer.State.END), phone.players.map(::state))

    // The definition was already built by the calls above, so this shows the context is read when
    // play runs.
    module.appContext = AppContext(null)
    val noContext = assertThrows(IllegalStateException::class.java) { play("x", 1) }
    assertEquals("Android context is not available.", noContext.message)
  }
}
