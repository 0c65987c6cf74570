/*
 * Holds fixed build constants for the markdown package: the debug flag, build type, flavor and
 * release identifiers.
 */
package app.markdown;

public final class MarkdownConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.zzhoujay.markdown";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "1.0.5";
}
