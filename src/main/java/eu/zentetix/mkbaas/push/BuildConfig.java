package eu.zentetix.mkbaas.push;

public final class BuildConfig {
  public static final String APPLICATION_ID = "eu.zentetix.mkbaas.push";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mia";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  // Field from build type: release
  public static final boolean DEBUG = false;
}
