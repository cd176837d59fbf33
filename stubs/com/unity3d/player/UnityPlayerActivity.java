// Stand-in for the game's activity: Unity's com.unity3d.player.UnityPlayerActivity as a game that
// uses the SDK has it. A plain Activity (no engine view); onCreate makes it UnityPlayer.currentActivity,
// as Unity does, and it forwards activity and permission results to the SDK, as the game's activity does.
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velriren.sdk.Velriren_SDKAndroid;

/**
 * Unity's activity also hands pause, resume and destroy to its UnityPlayer; this one overrides
 * only these three callbacks.
 */
public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Velriren_SDKAndroid.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Velriren_SDKAndroid.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
