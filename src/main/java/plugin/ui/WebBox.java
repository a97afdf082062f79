/*
 * Keeps a WebView in a PopupWindow over the current Unity activity and lets a non-UI thread
 * create, place, show, hide and load it. Most operations set working_, post a runnable to the UI
 * thread that clears it in a finally block, and spin in waitWorking until it drops, so each call
 * returns only after its UI work is done; dispose alone posts without waiting. viewRect_ holds
 * left, top, width and height in that order, and the popup is laid out from it only while visible_
 * is true.
 */
package plugin.ui;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.unity3d.player.UnityPlayer;

public class WebBox
  {
    private PopupWindow popupWindow_;
    private WebView webView_;
    private LinearLayout linearLayout_;
    private LinearLayout mainLinearLayout_;
    private String url_;
    private int[] viewRect_;
    private boolean visible_;
    /**
     * True while a posted UI task is pending; the one flag is shared by every waiting call.
     */
    private boolean working_;

    public WebBox()
    {
      final Activity activity = UnityPlayer.currentActivity;
      // Set before posting so waitWorking cannot see a stale false and return before the views
      // exist.
      working_ = true;
      activity.runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            Activity activity = UnityPlayer.currentActivity;
            popupWindow_ = new PopupWindow(activity);
            linearLayout_ = new LinearLayout(activity);
            mainLinearLayout_ = new LinearLayout(activity);

            ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(
              ViewGroup.LayoutParams.WRAP_CONTENT,
              ViewGroup.LayoutParams.WRAP_CONTENT
            );
            mlp.setMargins(0, 0, 0, 0);
            linearLayout_.setOrientation(LinearLayout.VERTICAL);
            WebView webView = new WebView(activity);

            linearLayout_.addView(webView, mlp);
            webView_ = webView;
          }
          finally
          {
            // Cleared in finally so the caller is released even if building a view throws.
            working_ = false;
          }
        }
      });
      waitWorking();
    }

    private void updateLayout()
    {
      // Nothing happens until both a WebView and a rectangle exist.
      if (webView_ != null && viewRect_ != null)
      {
        final Activity activity = UnityPlayer.currentActivity;
        working_ = true;
        activity.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            try
            {
              // The popup is dismissed and shown again so that the new size and position take
              // effect.
              popupWindow_.dismiss();
              popupWindow_.setWindowLayoutMode(viewRect_[2], viewRect_[3]);
              popupWindow_.setWidth(viewRect_[2]);
              popupWindow_.setHeight(viewRect_[3]);
              // With clipping disabled the popup may extend past the screen edges.
              popupWindow_.setClippingEnabled(false);
              popupWindow_.setBackgroundDrawable(new BitmapDrawable());
              popupWindow_.setContentView(linearLayout_);
              popupWindow_.showAtLocation(mainLinearLayout_, Gravity.NO_GRAVITY, viewRect_[0], viewRect_[1]);
              popupWindow_.update();
            }
            finally
            {
              working_ = false;
            }
          }
        });
        waitWorking();
      }
    }

    // Busy-waits until the task posted to the UI thread has finished
    private void waitWorking()
    {
      while (true)
      {
        if (working_ == false) return;
        // Interrupts are ignored, so the wait goes on until the flag clears, checked every 10 ms.
        try { Thread.sleep(10); } catch (InterruptedException e) { }
      }
    }

    public void dispose()
    {
      if (webView_ != null)
      {
        // No wait here: webView_ becomes null later on the UI thread, after which loadUrl and
        // setViewRect skip their work.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            popupWindow_.dismiss();
            linearLayout_.removeView(webView_);
            webView_.stopLoading();
            webView_ = null;
          }
        });
      }
    }

    public void loadUrl(String url)
    {
      if (webView_ != null)
      {
        // Stored in a field so the posted runnable reads the new address.
        url_ = url;
        final Activity activity = UnityPlayer.currentActivity;
        working_ = true;
        activity.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            try
            {
              try
              {
                // A failure while stopping the previous load is swallowed so the new load still
                // starts.
                webView_.stopLoading();
              }
              catch (Exception e)
              {
              }
              webView_.loadUrl(url_);
            }
            finally
            {
              working_ = false;
            }
          }
        });
        waitWorking();
      }
    }

    public void setViewRect(int left, int top, int width, int height)
    {
      if (webView_ != null)
      {
        // Shift by the top of the visible display frame
        Rect rect_screen = new Rect();
        UnityPlayer.currentActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect_screen);
        // For example, top 100 with a frame top of 48 stores 148.
        top += rect_screen.top;

        // While hidden, the rectangle is always stored. While visible, it is stored and laid out
        // again only when one of the four values differs, so repeating the same rectangle does
        // nothing.
        if (visible() == false || (visible() &&
            (viewRect_ == null || viewRect_[0] != left || viewRect_[1] != top ||
             viewRect_[2] != width || viewRect_[3] != height)))
        {
          if (viewRect_ == null) viewRect_ = new int[4];
          viewRect_[0] = left;
          viewRect_[1] = top;
          viewRect_[2] = width;
          viewRect_[3] = height;
          if (visible()) updateLayout();
        }
      }
    }

    public void setVisible(boolean visible)
    {
      if (visible && viewRect_ != null)
      {
        // With no rectangle yet, showing does nothing now, but visible_ still becomes true, so the
        // next setViewRect lays out and shows the popup.
        updateLayout();
      }
      else if (visible == false)
      {
        final Activity activity = UnityPlayer.currentActivity;
        working_ = true;
        activity.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            try
            {
              popupWindow_.dismiss();
            }
            finally
            {
              working_ = false;
            }
          }
        });
        waitWorking();
      }
      // Recorded after any UI work, so visible() reports the new state only once the popup has
      // been shown or dismissed.
      visible_ = visible;
    }

    public boolean visible()
    {
      return visible_;
    }
  }
