/*
 * Shows a text log in a dialog built on the UI thread and holds the calling thread until that
 * dialog closes, then reports whether the user confirmed deletion. The constructor fixes the title
 * and setLog supplies the count, text and delete flag; show must come after both, because the UI
 * runnable reads those fields when it builds the dialog. result_ and dlg_ are shared between the
 * waiting caller and the UI listeners.
 */
package plugin.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.Vector;

import kairo.android.plugin.util.Log;

  public class PurchaseLogView
  {
    private String text_;
    private String title_;
    private boolean log_;
    private int num_;
    /**
     * 1 after a confirmed delete, otherwise 0; show returns it once the dialog has closed.
     */
    private int result_;
    private AlertDialog dlg_;

    public PurchaseLogView(String title)
    {
      title_ = title;
    }

    public void setLog(int num, String text, boolean log)
    {
      num_ = num;
      // replaceAll takes a regex, but "<br>" has no special characters, so "a<br>b" becomes
      // "a\nb"; a null text throws here.
      text_ = text.replaceAll("<br>", "\n");
      log_ = log;
    }

    public int show()
    {
      // show must run off the UI thread, because the loop below only ends after the posted
      // runnable has run there and the dialog has closed.
      showModeless();
      // Block until the dialog has been created and closed again
      while (true)
      {
        // dlg_ stays null until the UI runnable assigns it, so the null check keeps the loop from
        // ending before the dialog exists.
        if (dlg_ != null && dlg_.isShowing() == false) break;
        // An interrupt ends the wait early and returns whatever result_ holds at that moment.
        try { Thread.sleep(1); } catch (InterruptedException e) { break; }
      }
      return result_;
    }

    private void showModeless()
    {
      Activity activity = UnityPlayer.currentActivity;
      // Reset before posting so that closing with the negative button or back leaves 0.
      result_ = 0;
      activity.runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          Activity activity = UnityPlayer.currentActivity;

          AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(activity);

          dlgBuilder.setTitle(title_ + "("+ num_ +"件)");
          EditText editView = new EditText(activity);
          editView.setText(text_);
          editView.setHorizontallyScrolling(true);
          editView.setEnabled(false);
          editView.setFocusable(false);
          editView.setBackgroundColor(Color.WHITE);
          editView.setTextColor(Color.BLACK);
          editView.setTextSize(14);
          dlgBuilder.setView(editView);
          dlgBuilder.setPositiveButton("出力", null);
          if (log_) dlgBuilder.setNeutralButton("削除", null);
          dlgBuilder.setNegativeButton("閉じる", null);

          dlg_ = dlgBuilder.show();
          // Replacing the shown button's listener stops the positive button from dismissing the
          // dialog, so the output can be repeated.
          Button btn = dlg_.getButton(DialogInterface.BUTTON_POSITIVE);
          btn.setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View v)
            {
              Activity activity = UnityPlayer.currentActivity;

              Log.info(text_);
              Log.info("******************** サービスIDの抜き出し "+ num_ +"件 ********************");
              Vector<String> buf = new Vector<String>();
              String[] lines = text_.split("\n");
              for (int i = 0; i < lines.length; i++)
              {
                if (lines[i].length() > 0) buf.add(lines[i]);
              }
              // Takes the second, fourth and later non-empty lines; for "A\nid1\n\nB\nid2" buf is
              // [A, id1, B, id2], so id1 and id2 are logged.
              for (int i = 1; i < buf.size(); i += 2) {
                Log.info(buf.elementAt(i));
              }
              // The android.content clipboard class exists from API 11; older releases only have
              // the android.text one.
              if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
              {
                android.content.ClipboardManager clipBoard = (android.content.ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipBoard.setText(text_);
              } else {
                android.text.ClipboardManager clipBoard = (android.text.ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipBoard.setText(text_);
              }
              Toast.makeText(activity, "コンソールへ出力しました。\nクリップボードへコピーしました。", Toast.LENGTH_SHORT).show();
            }
          });
          if (log_)
          {
            Button btn2 = dlg_.getButton(DialogInterface.BUTTON_NEUTRAL);
            btn2.setOnClickListener(new View.OnClickListener()
            {
              @Override
              public void onClick(View v)
              {
                Activity activity = UnityPlayer.currentActivity;

                AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(activity);

                dlgBuilder.setTitle("確認");
                dlgBuilder.setMessage("購入履歴を削除します");
                dlgBuilder.setPositiveButton("はい", new DialogInterface.OnClickListener()
                {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                    Toast.makeText(UnityPlayer.currentActivity, "購入履歴を削除しました。", Toast.LENGTH_SHORT).show();
                    // Set before dismiss, so the caller's loop sees 1 as soon as isShowing turns
                    // false.
                    result_ = 1;
                    dlg_.dismiss();
                  }
                });
                // Declining only closes the confirmation; the log dialog stays open and result_ is
                // unchanged.
                dlgBuilder.setNegativeButton("いいえ", null);
                dlgBuilder.show();
              }
            });
          }
        }
      });
    }
  }
