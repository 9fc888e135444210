package expo.modules.safetycore;

public final class R {
  private R() {}

}
