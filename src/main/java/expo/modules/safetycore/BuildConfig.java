package expo.modules.safetycore;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "expo.modules.safetycore";
  public static final String BUILD_TYPE = "walk";
}
