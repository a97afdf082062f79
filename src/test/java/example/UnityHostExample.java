/*
 * Runs one scripted session end to end: a script thread drives a WebBox and then a
 * PurchaseLogView, while the test thread idles the main looper until the dialog appears. Because
 * show() keeps the script thread blocked while its dialog is open, the box has not been disposed
 * yet, so the test can still inspect the popup's position, its page and the dialog. Pressing the
 * dialog's negative button lets show() return, after which the script disposes the box and the
 * test waits for the thread to end.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import plugin.UnityHost;
import plugin.billing.PurchaseLogView;
import plugin.ui.WebBox;

// Does Unity's part: starts the player's Activity, then calls the plug-in from a script thread
// as a game's C# script does through AndroidJavaObject
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
  /**
   * Kept in a field because the anonymous script assigns it.
   */
  private WebBox box_;

  @Test
  public void run() throws Exception
  {
    UnityHost.startPlayer();
    Thread script = UnityHost.call(new Runnable()
    {
      @Override
      public void run()
      {
        box_ = new WebBox();
        box_.setViewRect(10, 20, 300, 200);
        box_.setVisible(true);
        box_.loadUrl("file:///android_asset/news.html");
        PurchaseLogView view = new PurchaseLogView("購入履歴");
        view.setLog(2, "2026/12/01 gem100<br>svc.gem100<br>2026/12/02 gem500<br>svc.gem500", true);
        // show() returns only after the dialog is closed, so this prints, and dispose runs, only
        // once the test presses the negative button at the end.
        System.out.println("show() returned " + view.show());
        box_.dispose();
      }
    });
    // Polls until the dialog exists; the box calls came earlier on the same script thread.
    UnityHost.idleUntil(new Callable<Boolean>()
    {
      @Override
      public Boolean call()
      {
        return ShadowAlertDialog.getLatestAlertDialog() != null;
      }
    });
    PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    WindowManager.LayoutParams p = (WindowManager.LayoutParams)popup.getContentView().getRootView().getLayoutParams();
    System.out.println("web box at " + p.x + "," + p.y + " size " + p.width + "x" + p.height);
    System.out.println("page: " + shadowOf((WebView)((ViewGroup)popup.getContentView()).getChildAt(0)).getLastLoadedUrl());
    AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
    System.out.println("title: " + shadowOf(dlg).getTitle());
    System.out.println(((EditText)shadowOf(dlg).getView()).getText());
    // Closing the dialog unblocks show(); join then keeps idling the looper until the script has
    // disposed the box and finished.
    dlg.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    UnityHost.join(script);
  }
}
