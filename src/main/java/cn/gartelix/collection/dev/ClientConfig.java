/*
 * Holds compile-time build flags and the origin that PlayerConnection sends as Origin and uses for
 * cookies.
 */
package cn.gartelix.collection.dev;

/** Build-time client target. */
public final class ClientConfig {
  public static final boolean PODO_RELEASE = true;
  public static final boolean PODO_TEST = false;
  public static final boolean DEVELOPMENT = false;
  public static final String ORIGIN = "https://app.service.example";
}
