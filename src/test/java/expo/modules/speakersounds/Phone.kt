/*
 * Plays the device side under Robolectric. A create listener records every MediaPlayer the module
 * makes. addSoundFiles gives ShadowMediaPlayer media info for each existing file so that data
 * source is accepted, and setSpeaker sets the AudioManager's output devices. playing and describe
 * read the players back through their shadows, mapping each data source to the path it came from.
 * A Phone must exist before the module creates players, since only players created after its init
 * are recorded.
 */
package expo.modules.speakersounds

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioPort
import android.media.MediaPlayer
import android.net.Uri
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.File

/** The phone's part under Robolectric: local sound files, a built-in speaker, the players. */
class Phone(private val context: Context) {
  /** Every player the module creates, in order. */
  val players = mutableListOf<MediaPlayer>()
  /**
   * Maps each registered data source back to its path for describe; a source never registered
   * prints as null.
   */
  private val paths = mutableMapOf<DataSource, String>()

  init {
    ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
  }

  /** Registers each argument that names an existing local file, so a missing one fails as on a phone. */
  fun addSoundFiles(args: List<Any?>) {
    for (arg in args.filterIsInstance<String>()) {
      val path = if (arg.startsWith("file://")) Uri.parse(arg).path ?: continue else arg
      if (!File(path).isFile) continue
      val source = DataSource.toDataSource(path)
      paths[source] = path
      ShadowMediaPlayer.addMediaInfo(source, ShadowMediaPlayer.MediaInfo(1000, 0))
    }
  }

  /** Gives the phone this output device, or none; a speaker without the sink role is refused as a route. */
  fun setSpeaker(sink: Boolean?) {
    val devices = if (sink == null) emptyList() else listOf(speaker(sink))
    shadowOf(context.getSystemService(AudioManager::class.java)).setOutputDevices(devices)
  }

  private fun speaker(sink: Boolean): AudioDeviceInfo {
    val device = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()
    if (sink) ReflectionHelpers.setField(device.port, "mRole", AudioPort.ROLE_SINK)
    return device
  }

  /**
   * Only players in STARTED count, so released (END) players drop out while the list keeps
   * creation order.
   */
  fun playing() = players.filter { shadowOf(it).state == ShadowMediaPlayer.State.STARTED }

  fun describe(player: MediaPlayer): String {
    val shadow = shadowOf(player)
    // Any preferred device other than the built-in speaker prints as none, the same as having
    // none.
    val device = if (player.preferredDevice?.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) "speaker" else "none"
    return "${paths[shadow.dataSource]} volume ${shadow.leftVolume} looping ${player.isLooping} device $device"
  }
}
