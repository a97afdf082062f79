/*
 * Writes a message to Android's log at info level, always under the tag Unity.
 */
package kairo.android.plugin.util;

public class Log
{
  public static void info(String msg)
  {
    android.util.Log.i("Unity", msg);
  }
}
