// Stand-in for Unity's player, an engine that is not rebuilt here: only the running
// Activity that the plug-in works on. The game's Unity project brings the real one.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
  /**
   * Set by UnityHost here, whereas Unity's own player assigns it itself.
   */
  public static Activity currentActivity;
}
