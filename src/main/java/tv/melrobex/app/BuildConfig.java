package tv.melrobex.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "tv.melrobex.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 30006811;
  public static final String VERSION_NAME = "1.0.6811";
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_EDGE_TO_EDGE_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
  public static final boolean FACTORY = Boolean.parseBoolean("false");
  public static final boolean MOBILE = Boolean.parseBoolean("false");
  public static final boolean PLAY_STORE = Boolean.parseBoolean("false");
  public static final boolean PUBLIC_BUILD = Boolean.parseBoolean("true");
  public static final String SIDELOAD_SIGNER = String.valueOf("6a22bd1100a539cada6dfd938aa62062391f37e69d046af846db632f0d84d5fe");
  public static final String UPDATE_CHANNEL = String.valueOf("stable");
  public static final String UPDATE_URL = String.valueOf("https://updates.example/dl/latest.json");
}
