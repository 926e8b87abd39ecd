package game.maddex.jump;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "game.maddex.jump";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.5.4";
  public static final int VERSION_CODE = 1005004;
}
