/*
 * Binds the item_reminder layout, a ConstraintLayout root with one ImageButton and five TextViews.
 * It offers the same entry points as the other bindings. inflate creates the views, optionally
 * adds them to a parent, and hands the root to bind. bind resolves all six children by ID, or
 * throws a NullPointerException naming the first one it cannot find.
 */
package com.example.agendavocale.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.agendavocale.R;

public final class ItemReminderBinding implements ViewBinding {
  /**
   * The root is a ConstraintLayout, so getRoot returns that type and bind casts to it.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnDelete;

  @NonNull
  public final TextView textDay;

  @NonNull
  public final TextView textHour;

  @NonNull
  public final TextView textNumber;

  @NonNull
  public final TextView textPrealert;

  @NonNull
  public final TextView textReminder;

  /**
   * Stores the six child views unchanged; each is non-null because bind leaves before this call on
   * any missing one.
   */
  private ItemReminderBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnDelete, @NonNull TextView textDay, @NonNull TextView textHour,
      @NonNull TextView textNumber, @NonNull TextView textPrealert,
      @NonNull TextView textReminder) {
    this.rootView = rootView;
    this.btnDelete = btnDelete;
    this.textDay = textDay;
    this.textHour = textHour;
    this.textNumber = textNumber;
    this.textPrealert = textPrealert;
    this.textReminder = textReminder;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Without a parent the root gets no layout params from a container; callers that need such
   * params use the three-argument overload.
   */
  @NonNull
  public static ItemReminderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemReminderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach false lets the inflater read its layout params without adding
    // the root; the addView below does the attaching only when asked, and needs a non-null parent.
    View root = inflater.inflate(R.layout.item_reminder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups go btnDelete, textDay, textHour, textNumber, textPrealert, textReminder. If, say,
   * textHour and textReminder are both missing, the exception names textHour because it is checked
   * first.
   */
  @NonNull
  public static ItemReminderBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds that view's ID.
    int id;
    missingId: {
      id = R.id.btnDelete;
      ImageButton btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.textDay;
      TextView textDay = ViewBindings.findChildViewById(rootView, id);
      if (textDay == null) {
        break missingId;
      }

      id = R.id.textHour;
      TextView textHour = ViewBindings.findChildViewById(rootView, id);
      if (textHour == null) {
        break missingId;
      }

      id = R.id.textNumber;
      TextView textNumber = ViewBindings.findChildViewById(rootView, id);
      if (textNumber == null) {
        break missingId;
      }

      id = R.id.textPrealert;
      TextView textPrealert = ViewBindings.findChildViewById(rootView, id);
      if (textPrealert == null) {
        break missingId;
      }

      id = R.id.textReminder;
      TextView textReminder = ViewBindings.findChildViewById(rootView, id);
      if (textReminder == null) {
        break missingId;
      }

      // Reached only after all six lookups succeeded; the cast throws a ClassCastException if the
      // root is not a ConstraintLayout.
      return new ItemReminderBinding((ConstraintLayout) rootView, btnDelete, textDay, textHour,
          textNumber, textPrealert, textReminder);
    }
    // Converts the ID of the first missing view into its full resource name so the exception shows
    // which ID the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
