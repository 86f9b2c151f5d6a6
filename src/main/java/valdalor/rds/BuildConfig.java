package valdalor.rds;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.digitalsignage.rds";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 99;
  public static final String VERSION_NAME = "2.6.2";
  public static final boolean PARTNER_APP = false;
}
