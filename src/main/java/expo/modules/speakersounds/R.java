package expo.modules.speakersounds;

public final class R {

  private R() {}
}
