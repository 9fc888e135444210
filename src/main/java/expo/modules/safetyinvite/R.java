package expo.modules.safetyinvite;

public final class R {
  private R() {}

}
