package ru.valvafen.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "ru.valvafen.app";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.1.0";
  public static final String API_URL = System.getProperty("valvafen.api.url", "http://203.0.113.10/api");
}
