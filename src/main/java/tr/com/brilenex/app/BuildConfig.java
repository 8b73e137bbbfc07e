package tr.com.brilenex.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "tr.com.brilenex.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "site";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.1.2";
  public static final boolean GUNCELLEYICI = true;
}
