/*
 * Keeps ChatSplashActivity's splash behaviour and names YildizTabActivity as the main activity,
 * returned by getMainActivityClass.
 */
package com.melvarex.dev;

import android.util.Log;

import com.melvarex.dev.ui.login.activities.ChatSplashActivity;
import com.melvarex.dev.ui.tabs.YildizTabActivity;

public class SplashActivity extends ChatSplashActivity {
    @Override
    public Class<?> getMainActivityClass() {
        Log.d("APP_LOGIN", "SplashActivity.getTargetClass");
        return YildizTabActivity.class;
    }
}
