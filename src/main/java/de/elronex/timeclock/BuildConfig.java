package de.elronex.timeclock;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.elronex.timeclock";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.8.0-alpha2";
  public static final int VERSION_CODE = 3;
  public static final String API_BASE_URL = "https://timeclock-server.example/api";
}
