package top.zalviza.latentmint;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String BUILD_TYPE = "debug";
  public static final String APPLICATION_ID = "top.zalviza.latentmint";
  public static final String VERSION_NAME = "0.9.2";
  public static final int VERSION_CODE = 13;
}
