/*
 * Stand-in: a small replacement for a utility class of another product of
 * the same maker that no registry serves; only the members this code calls.
 */
package oracle.hadoop.utils;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public final class MiscUtils
{
  private static final char[] HEX = "0123456789ABCDEF".toCharArray();

  private MiscUtils() {}

  public static boolean isNullOrEmpty(String s)
  {
    return null == s || s.isEmpty();
  }

  /**
   * Returns the values of the named main attributes of the manifest of the
   * jar that holds className (anchor's class when className is null), or
   * null when the class is not in a jar or the jar has no manifest.
   */
  public static String[] getInfoFromJar(Class<?> anchor, String className,
                                        String[] names)
  {
    String resource = (null == className ? anchor.getName() : className)
        .replace('.', '/') + ".class";
    URL url = anchor.getClassLoader() == null ? null :
        anchor.getClassLoader().getResource(resource);
    if (null == url) return null;
    try
    {
      URLConnection connection = url.openConnection();
      if (!(connection instanceof JarURLConnection)) return null;
      Manifest manifest = ((JarURLConnection) connection).getManifest();
      if (null == manifest) return null;
      Attributes attributes = manifest.getMainAttributes();
      String[] values = new String[names.length];
      for (int i = 0; i < names.length; i++)
        values[i] = attributes.getValue(names[i]);
      return values;
    }
    catch (IOException e)
    {
      return null;
    }
  }

  /** Removes one pair of enclosing single quotes, if present. */
  public static String unquoteSingle(String s)
  {
    if (null != s && s.length() >= 2 && s.startsWith("'") && s.endsWith("'"))
      return s.substring(1, s.length() - 1);
    return s;
  }

  public static String toUpperHexString(byte[] bytes)
  {
    StringBuilder sb = new StringBuilder(bytes.length * 2);
    for (byte b : bytes)
      sb.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
    return sb.toString();
  }
}
