package app.installer;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.drug_health";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1019;
  public static final String VERSION_NAME = "1.0.2";
  public static final String BASE_URL = "https://api.example.com/prod/";
  public static final boolean IS_DEBUG_FLAG = false;
}
