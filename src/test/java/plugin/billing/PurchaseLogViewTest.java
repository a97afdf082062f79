/*
 * Tests PurchaseLogView's dialog with the same threading a game uses: each test opens the view
 * with show() on a script thread, waits until the dialog is showing, then presses buttons and
 * checks titles, text, toasts, clipboard and log output. show() is expected to keep its thread
 * blocked until the dialog closes, returning 0 after a plain close and 1 after a confirmed
 * deletion. Dialogs are found as ShadowAlertDialog's latest one, so once a confirmation opens, the
 * log dialog must be kept in a local to be pressed again.
 */
package plugin.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import plugin.UnityHost;

@RunWith(RobolectricTestRunner.class)
public class PurchaseLogViewTest
{
  /**
   * -1 is neither expected result, so an unchanged value shows that show() never returned.
   */
  private int result_ = -1;

  @Before
  public void setUp()
  {
    UnityHost.startPlayer();
  }

  // show() on a script thread of its own; returns the thread once the dialog is up
  private Thread show(int num, String text, boolean log) throws Exception
  {
    // The view is built and filled on the test thread; only show(), which may block, runs on the
    // script thread.
    final PurchaseLogView view = new PurchaseLogView("購入履歴");
    view.setLog(num, text, log);
    Thread thread = UnityHost.call(new Runnable()
    {
      @Override
      public void run()
      {
        result_ = view.show();
      }
    });
    UnityHost.idleUntil(new Callable<Boolean>()
    {
      @Override
      public Boolean call()
      {
        // Waits for isShowing as well as existence, so presses land on a live dialog.
        return dialog() != null && dialog().isShowing();
      }
    });
    return thread;
  }

  private static AlertDialog dialog()
  {
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private static void press(AlertDialog dlg, int which)
  {
    dlg.getButton(which).performClick();
    // Idles so the click's effects, such as a dismissal, a new dialog or a toast, are applied
    // before the caller asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void showsTheLogAndReturnsZeroWhenClosed() throws Exception
  {
    Thread thread = show(2, "p1<br>svc1<br>p2<br>svc2", true);
    AlertDialog dlg = dialog();
    // The expected title is the constructor's title with the entry count, here 2, appended.
    assertEquals("購入履歴(2件)", shadowOf(dlg).getTitle().toString());
    EditText text = (EditText)shadowOf(dlg).getView();
    // Each <br> becomes a newline, and the text field is disabled.
    assertEquals("p1\nsvc1\np2\nsvc2", text.getText().toString());
    assertFalse(text.isEnabled());
    // The thread is still alive while the dialog is open, showing that show() blocks its caller.
    assertTrue(thread.isAlive());
    press(dlg, AlertDialog.BUTTON_NEGATIVE);
    UnityHost.join(thread);
    assertEquals(0, result_);
  }

  @Test
  public void deletesOnlyAfterConfirmation() throws Exception
  {
    Thread thread = show(1, "p1<br>svc1", true);
    AlertDialog log = dialog();
    press(log, AlertDialog.BUTTON_NEUTRAL);
    assertEquals("確認", shadowOf(dialog()).getTitle().toString());
    assertEquals("購入履歴を削除します", shadowOf(dialog()).getMessage().toString());
    // Cancelling the confirmation leaves the log dialog open; only the second, confirmed attempt
    // deletes.
    press(dialog(), AlertDialog.BUTTON_NEGATIVE);
    assertTrue(log.isShowing());
    press(log, AlertDialog.BUTTON_NEUTRAL);
    press(dialog(), AlertDialog.BUTTON_POSITIVE);
    assertEquals("購入履歴を削除しました。", ShadowToast.getTextOfLatestToast());
    assertFalse(log.isShowing());
    UnityHost.join(thread);
    assertEquals(1, result_);

    thread = show(1, "p1<br>svc1", false);
    // With log set to false the neutral button is hidden, and a plain close returns 0.
    assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
    press(dialog(), AlertDialog.BUTTON_NEGATIVE);
    UnityHost.join(thread);
    assertEquals(0, result_);
  }

  @Test
  public void outputsTheLogAndItsServiceIds() throws Exception
  {
    // The empty line from <br><br> between the two entries is kept in the copied text.
    Thread thread = show(2, "p1<br>svc1<br><br>p2<br>svc2", true);
    press(dialog(), AlertDialog.BUTTON_POSITIVE);
    ClipboardManager clip = (ClipboardManager)UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("p1\nsvc1\n\np2\nsvc2", clip.getText().toString());
    List<String> lines = new ArrayList<String>();
    // Log.info writes under the tag Unity, so every entry read here must be at INFO level.
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
    {
      assertEquals(Log.INFO, item.type);
      lines.add(item.msg);
    }
    // Expected order: the whole text, a header line carrying the count 2, then one line per
    // service id.
    assertEquals(Arrays.asList("p1\nsvc1\n\np2\nsvc2",
      "******************** サービスIDの抜き出し 2件 ********************", "svc1", "svc2"), lines);
    assertEquals("コンソールへ出力しました。\nクリップボードへコピーしました。", ShadowToast.getTextOfLatestToast());
    // Output leaves the dialog open; the test still closes it so show() can return.
    assertTrue(dialog().isShowing());
    press(dialog(), AlertDialog.BUTTON_NEGATIVE);
    UnityHost.join(thread);
  }
}
