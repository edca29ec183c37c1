package com.quavevo.app;

/**
 * Constantes de compilación. Generado automáticamente por el plugin de AGP.
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.quavevo.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 35;
  public static final String VERSION_NAME = "0.11.5-beta";
  // Fields from the variant
  public static final boolean PLAY = false;
  public static final String FLAVOR = "universal";
}
