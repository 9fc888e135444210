package expo.modules.safetyrespond;

public final class R {
  private R() {}

}
