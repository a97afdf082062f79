/*
 * Checks WebBox's placement through its popup window: each step runs on a script thread via
 * UnityHost.run, which also idles the main looper until the step is done, and the assertions then
 * read the latest popup's showing state and window layout parameters. A box made visible before
 * any rect is set shows no popup; setting the rect then shows it at exactly that rect with the
 * requested page loaded. Later steps move the popup, hide it, and dispose empties its layout.
 */
package plugin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.PopupWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import plugin.UnityHost;

@RunWith(RobolectricTestRunner.class)
public class WebBoxTest
{
  /**
   * Kept in a field so separate script steps share one box.
   */
  private WebBox box_;

  @Before
  public void setUp()
  {
    UnityHost.startPlayer();
  }

  private static PopupWindow popup()
  {
    return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
  }

  // Robolectric's visible display frame starts at 0, so the rect stands unshifted
  private void assertShownAt(int left, int top, int width, int height)
  {
    assertTrue(popup().isShowing());
    // The popup's window position and size sit in the WindowManager.LayoutParams of the content's
    // root view, not of the content itself.
    WindowManager.LayoutParams p = (WindowManager.LayoutParams)popup().getContentView().getRootView().getLayoutParams();
    // Compared as one string so a failure shows all four numbers together.
    assertEquals(left + "," + top + " " + width + "x" + height, p.x + "," + p.y + " " + p.width + "x" + p.height);
  }

  @Test
  public void showsThePageAtTheRect() throws Exception
  {
    UnityHost.run(new Runnable()
    {
      @Override
      public void run()
      {
        box_ = new WebBox();
        box_.setVisible(true);
      }
    });
    // Visible but without a rect, the box has not opened a popup yet.
    assertNull(popup());
    UnityHost.run(new Runnable()
    {
      @Override
      public void run()
      {
        box_.setViewRect(10, 20, 300, 200);
        box_.loadUrl("file:///android_asset/news.html");
      }
    });
    assertShownAt(10, 20, 300, 200);
    WebView webView = (WebView)((ViewGroup)popup().getContentView()).getChildAt(0);
    assertEquals("file:///android_asset/news.html", shadowOf(webView).getLastLoadedUrl());
  }

  @Test
  public void movesHidesAndDisposes() throws Exception
  {
    UnityHost.run(new Runnable()
    {
      @Override
      public void run()
      {
        box_ = new WebBox();
        box_.setViewRect(10, 20, 300, 200);
        box_.setVisible(true);
      }
    });
    assertShownAt(10, 20, 300, 200);
    UnityHost.run(new Runnable()
    {
      @Override
      public void run()
      {
        box_.setViewRect(40, 50, 120, 90);
      }
    });
    assertShownAt(40, 50, 120, 90);
    UnityHost.run(new Runnable()
    {
      @Override
      public void run()
      {
        box_.setVisible(false);
      }
    });
    assertFalse(popup().isShowing());
    // Taken before dispose so its children can still be counted afterwards.
    ViewGroup layout = (ViewGroup)popup().getContentView();
    UnityHost.run(new Runnable()
    {
      @Override
      public void run()
      {
        box_.dispose();
      }
    });
    // run stops polling as soon as the thread is dead, so work posted just before it ended may
    // still be queued; this idle runs it.
    shadowOf(Looper.getMainLooper()).idle();
    // After dispose the layout holds no children, including the WebView it held before.
    assertEquals(0, layout.getChildCount());
  }
}
