package eu.dorretix.smarthome;

/**
 * Stałe buildu: wersja, pakiet, typ budowy.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "eu.dorretix.smarthome";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tablet";
  public static final int VERSION_CODE = 29;
  public static final String VERSION_NAME = "0.1.28";
  public static final boolean PHONE = false;
}
