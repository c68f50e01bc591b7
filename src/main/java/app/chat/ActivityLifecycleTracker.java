/*
 * Records the class name of each created activity in a static list and removes it when that
 * activity is destroyed, so the static getPreviousActivityName can return the name just before the
 * newest entry. The constructor assigns a fresh list, so the getter needs an instance to exist
 * first, and a second instance discards earlier names. GlideUtils.clearDiskCache is called
 * whenever a name enters an empty list. The other lifecycle and memory callbacks do nothing.
 */
package app.chat;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2  {
	private static List<String> activityNames;

public ActivityLifecycleTracker() {
    activityNames = new ArrayList<>();
}

  /**
   * With [A, B, C] this returns B; with one entry or none it returns an empty string.
   */
  public static String getPreviousActivityName() {
   if(activityNames.size() >= 2) {
      return activityNames.get(activityNames.size() - 2);
   }
   return "";
  }

@Override
public void onActivityCreated(Activity activity, @Nullable Bundle savedInstanceState) {
activityNames.add(activity.getClass().getName());
Log.e("ApplicationLifecycleHan", "activity added to list: "+activity.getClass().getName());
 if(activityNames.size() == 1) {
     GlideUtils.clearDiskCache(activity);  }

}


    @Override
    public void onActivityStarted(@NonNull Activity activity) {
}
    @Override
    public void onActivityResumed(@NonNull Activity activity) {
}
    @Override
    public void onActivityPaused(@NonNull Activity activity) {
}
    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }
    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }
    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    Log.e("ApplicationLifecycleHan", "activity expected to be delete: "+activity.getClass().getName());
    // Removes only the first equal name, so [A, B, A] becomes [B, A].
    activityNames.remove(activity.getClass().getName());
    Log.e("ApplicationLifecycleHan", "current list: "+activityNames);

    }
    @Override
    public void onTrimMemory(int level) {
    }
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }
}
