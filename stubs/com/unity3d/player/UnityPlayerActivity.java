// Stand-in for Unity's com.unity3d.player.UnityPlayerActivity: the game's activity the SDK runs in.
// A plain Activity (no engine view); onCreate makes it UnityPlayer.currentActivity, as Unity does.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
