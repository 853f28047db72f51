/*
 * Holds typed references to the views of the activity_vault layout, so callers reach them as
 * fields instead of looking them up by ID. A caller gets an instance from inflate, which builds
 * the view tree and hands it to bind, or from bind directly on a tree it already has. bind
 * resolves all thirteen child views by ID in a fixed order before the private constructor stores
 * them. The fields are final, so a binding keeps pointing at the tree it was bound to; inflating
 * again yields a new binding rather than updating this one.
 */
package com.example.agendavocale.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.agendavocale.R;

public final class ActivityVaultBinding implements ViewBinding {
  /**
   * Root of the inflated tree, kept private and exposed only through getRoot; its type is
   * LinearLayout because bind casts the root to that type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnAddEntry;

  @NonNull
  public final Button btnCopyAll;

  @NonNull
  public final Button btnSetup;

  @NonNull
  public final Button btnUnlock;

  @NonNull
  public final EditText inputSearch;

  @NonNull
  public final EditText inputSetupConfirm;

  @NonNull
  public final EditText inputSetupPin;

  @NonNull
  public final EditText inputUnlockPin;

  @NonNull
  public final LinearLayout layoutSetup;

  @NonNull
  public final LinearLayout layoutUnlock;

  @NonNull
  public final LinearLayout layoutVault;

  @NonNull
  public final LinearLayout letterBar;

  @NonNull
  public final RecyclerView rvVault;

  /**
   * Only bind calls this constructor, and only after every lookup has succeeded, so none of the
   * stored fields is null.
   */
  private ActivityVaultBinding(@NonNull LinearLayout rootView, @NonNull Button btnAddEntry,
      @NonNull Button btnCopyAll, @NonNull Button btnSetup, @NonNull Button btnUnlock,
      @NonNull EditText inputSearch, @NonNull EditText inputSetupConfirm,
      @NonNull EditText inputSetupPin, @NonNull EditText inputUnlockPin,
      @NonNull LinearLayout layoutSetup, @NonNull LinearLayout layoutUnlock,
      @NonNull LinearLayout layoutVault, @NonNull LinearLayout letterBar,
      @NonNull RecyclerView rvVault) {
    this.rootView = rootView;
    this.btnAddEntry = btnAddEntry;
    this.btnCopyAll = btnCopyAll;
    this.btnSetup = btnSetup;
    this.btnUnlock = btnUnlock;
    this.inputSearch = inputSearch;
    this.inputSetupConfirm = inputSetupConfirm;
    this.inputSetupPin = inputSetupPin;
    this.inputUnlockPin = inputUnlockPin;
    this.layoutSetup = layoutSetup;
    this.layoutUnlock = layoutUnlock;
    this.layoutVault = layoutVault;
    this.letterBar = letterBar;
    this.rvVault = rvVault;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the root gets no layout params from a container.
   */
  @NonNull
  public static ActivityVaultBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVaultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attach set to false so the inflater can use it to build the root's
    // layout params without adding the root; attaching happens separately below.
    View root = inflater.inflate(R.layout.activity_vault, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a LinearLayout with all thirteen IDs below it. A missing view ends in a
   * NullPointerException naming it, and a root of another type fails with a ClassCastException at
   * the cast below.
   */
  @NonNull
  public static ActivityVaultBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds that view's ID.
    int id;
    missingId: {
      // Lookups run in this order, so when several views are missing the exception names the
      // earliest checked one; btnAddEntry is reported before btnCopyAll, and so on.
      id = R.id.btnAddEntry;
      Button btnAddEntry = ViewBindings.findChildViewById(rootView, id);
      if (btnAddEntry == null) {
        break missingId;
      }

      id = R.id.btnCopyAll;
      Button btnCopyAll = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyAll == null) {
        break missingId;
      }

      id = R.id.btnSetup;
      Button btnSetup = ViewBindings.findChildViewById(rootView, id);
      if (btnSetup == null) {
        break missingId;
      }

      id = R.id.btnUnlock;
      Button btnUnlock = ViewBindings.findChildViewById(rootView, id);
      if (btnUnlock == null) {
        break missingId;
      }

      id = R.id.inputSearch;
      EditText inputSearch = ViewBindings.findChildViewById(rootView, id);
      if (inputSearch == null) {
        break missingId;
      }

      id = R.id.inputSetupConfirm;
      EditText inputSetupConfirm = ViewBindings.findChildViewById(rootView, id);
      if (inputSetupConfirm == null) {
        break missingId;
      }

      id = R.id.inputSetupPin;
      EditText inputSetupPin = ViewBindings.findChildViewById(rootView, id);
      if (inputSetupPin == null) {
        break missingId;
      }

      id = R.id.inputUnlockPin;
      EditText inputUnlockPin = ViewBindings.findChildViewById(rootView, id);
      if (inputUnlockPin == null) {
        break missingId;
      }

      id = R.id.layoutSetup;
      LinearLayout layoutSetup = ViewBindings.findChildViewById(rootView, id);
      if (layoutSetup == null) {
        break missingId;
      }

      id = R.id.layoutUnlock;
      LinearLayout layoutUnlock = ViewBindings.findChildViewById(rootView, id);
      if (layoutUnlock == null) {
        break missingId;
      }

      id = R.id.layoutVault;
      LinearLayout layoutVault = ViewBindings.findChildViewById(rootView, id);
      if (layoutVault == null) {
        break missingId;
      }

      id = R.id.letterBar;
      LinearLayout letterBar = ViewBindings.findChildViewById(rootView, id);
      if (letterBar == null) {
        break missingId;
      }

      id = R.id.rvVault;
      RecyclerView rvVault = ViewBindings.findChildViewById(rootView, id);
      if (rvVault == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups returned a view.
      return new ActivityVaultBinding((LinearLayout) rootView, btnAddEntry, btnCopyAll, btnSetup,
          btnUnlock, inputSearch, inputSetupConfirm, inputSetupPin, inputUnlockPin, layoutSetup,
          layoutUnlock, layoutVault, letterBar, rvVault);
    }
    // Turns the numeric ID into its full resource name, such as
    // com.example.agendavocale:id/btnSetup, so the message shows which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
