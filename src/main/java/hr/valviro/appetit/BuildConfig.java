package hr.valviro.appetit;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "hr.valviro.appetit.bali";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "BaliVersion";
  public static final int VERSION_CODE = 19;
  public static final String VERSION_NAME = "1.0";
}
