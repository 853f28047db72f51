/*
 * Binds the dialog_alert_settings layout, exposing its two Switch views as final fields. inflate
 * builds the tree and passes the root to bind, which looks up both switches by ID before the
 * private constructor stores them. If either switch is absent, bind throws instead of returning a
 * partial binding.
 */
package com.example.agendavocale.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.agendavocale.R;

public final class DialogAlertSettingsBinding implements ViewBinding {
  /**
   * Returned by getRoot; its LinearLayout type is fixed by the cast in bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Switch notifyEventSwitch;

  @NonNull
  public final Switch voiceEventSwitch;

  private DialogAlertSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull Switch notifyEventSwitch, @NonNull Switch voiceEventSwitch) {
    this.rootView = rootView;
    this.notifyEventSwitch = notifyEventSwitch;
    this.voiceEventSwitch = voiceEventSwitch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAlertSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAlertSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Here the parent only supplies layout params; the root is added to it below only when
    // attachToParent is true, and parent must then be non-null.
    View root = inflater.inflate(R.layout.dialog_alert_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * notifyEventSwitch is checked before voiceEventSwitch, so if both are absent the exception
   * names notifyEventSwitch. A root that is not a LinearLayout fails with a ClassCastException at
   * the cast.
   */
  @NonNull
  public static DialogAlertSettingsBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds that view's ID.
    int id;
    missingId: {
      id = R.id.notifyEventSwitch;
      Switch notifyEventSwitch = ViewBindings.findChildViewById(rootView, id);
      if (notifyEventSwitch == null) {
        break missingId;
      }

      id = R.id.voiceEventSwitch;
      Switch voiceEventSwitch = ViewBindings.findChildViewById(rootView, id);
      if (voiceEventSwitch == null) {
        break missingId;
      }

      return new DialogAlertSettingsBinding((LinearLayout) rootView, notifyEventSwitch,
          voiceEventSwitch);
    }
    // Converts the ID of the first missing switch into its resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
