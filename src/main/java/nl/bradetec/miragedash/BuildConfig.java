package nl.bradetec.miragedash;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "nl.bradetec.miragedash";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 73;
  public static final String VERSION_NAME = "1.73";
}
