package expo.modules.safetyrespond;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "expo.modules.safetyrespond";
  public static final String BUILD_TYPE = "walk";
}
