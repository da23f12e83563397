package gg.dorvaza.app;

/** Auto-gerado pelo AGP. Não editar à mão. */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "gg.dorvaza.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "0.3.0";
  public static final String SERVER = "${server}";
}
