// Stand-in for App Inventor's component runtime, which no registry serves.
package com.google.appinventor.components.runtime;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * An app's screen: the container and context of its components. A screen that extends it handles
 * their events in dispatchEvent, as its blocks do.
 */
public class Form extends Activity implements ComponentContainer {
  private final List<OnDestroyListener> onDestroyListeners = new ArrayList<>();
  private final List<ActivityResultListener> activityResultListeners = new ArrayList<>();

  @Override
  public Activity $context() {
    return this;
  }

  @Override
  public Form $form() {
    return this;
  }

  public void registerForOnDestroy(OnDestroyListener listener) {
    onDestroyListeners.add(listener);
  }

  /** Each registered component is handed every activity result and keeps the ones it asked for. */
  public void registerForActivityResult(ActivityResultListener listener) {
    activityResultListeners.add(listener);
  }

  /** A screen overrides this to handle its components' events; true when it handled one. */
  public boolean dispatchEvent(Component component, String eventName, Object... args) {
    return false;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Every listener gets every result, unlike App Inventor's Form, which picks one by request
    // code.
    for (ActivityResultListener listener : activityResultListeners) {
      listener.resultReturned(requestCode, resultCode, data);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    for (OnDestroyListener listener : onDestroyListeners) {
      listener.onDestroy();
    }
  }
}
