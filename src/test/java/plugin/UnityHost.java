/*
 * Acts as the Unity side for Robolectric tests: startPlayer builds a resumed Activity and
 * publishes it through UnityPlayer.currentActivity, call runs plug-in code on a separate script
 * thread, and idleUntil and join keep the main looper turning while they wait. Tests call
 * startPlayer first, so currentActivity is set before any script runs.
 */
package plugin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

// Does Unity's part: the player's Activity, and a script thread that calls the plug-in
// while the main looper idles
public class UnityHost
{
  public static Activity startPlayer()
  {
    UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    return UnityPlayer.currentActivity;
  }

  public static Thread call(Runnable script)
  {
    Thread thread = new Thread(script);
    thread.start();
    return thread;
  }

  public static void idleUntil(Callable<Boolean> done) throws Exception
  {
    // A 10 second deadline; the assertion fails the test if the condition is still false by then.
    long end = System.currentTimeMillis() + 10000;
    while (done.call() == false)
    {
      assertTrue("timed out", System.currentTimeMillis() < end);
      // Runs what is queued on the main looper; without it, work handed to the main thread by the
      // script would never execute and the condition might never turn true.
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(1);
    }
  }

  /**
   * Polls instead of calling Thread.join, so the main looper keeps running while the script still
   * waits on main-thread work.
   */
  public static void join(final Thread thread) throws Exception
  {
    idleUntil(new Callable<Boolean>()
    {
      @Override
      public Boolean call()
      {
        return thread.isAlive() == false;
      }
    });
  }

  public static void run(Runnable script) throws Exception
  {
    join(call(script));
  }
}
