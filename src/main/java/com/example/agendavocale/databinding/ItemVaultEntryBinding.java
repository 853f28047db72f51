/*
 * Binds the item_vault_entry layout, a LinearLayout root with two Buttons and two TextViews.
 * inflate builds the tree and hands the root to bind. bind finds each child by ID in a fixed order
 * and passes them to the private constructor, or throws a NullPointerException naming the first
 * missing ID.
 */
package com.example.agendavocale.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.agendavocale.R;

public final class ItemVaultEntryBinding implements ViewBinding {
  /**
   * Exposed through getRoot; the LinearLayout type comes from the cast in bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnDeleteEntry;

  @NonNull
  public final Button btnEditEntry;

  @NonNull
  public final TextView vaultNotes;

  @NonNull
  public final TextView vaultTitle;

  /**
   * Only bind calls this, after all four lookups succeeded, so every field is non-null.
   */
  private ItemVaultEntryBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnDeleteEntry, @NonNull Button btnEditEntry, @NonNull TextView vaultNotes,
      @NonNull TextView vaultTitle) {
    this.rootView = rootView;
    this.btnDeleteEntry = btnDeleteEntry;
    this.btnEditEntry = btnEditEntry;
    this.vaultNotes = vaultNotes;
    this.vaultTitle = vaultTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root is left unattached and without container layout params.
   */
  @NonNull
  public static ItemVaultEntryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemVaultEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params here; the root is added to it below when
    // attachToParent is true, which requires parent to be non-null.
    View root = inflater.inflate(R.layout.item_vault_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks btnDeleteEntry, btnEditEntry, vaultNotes, then vaultTitle. If, for example, vaultNotes
   * and vaultTitle are both absent, the message names vaultNotes because it is checked first.
   */
  @NonNull
  public static ItemVaultEntryBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds that view's ID.
    int id;
    missingId: {
      id = R.id.btnDeleteEntry;
      Button btnDeleteEntry = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteEntry == null) {
        break missingId;
      }

      id = R.id.btnEditEntry;
      Button btnEditEntry = ViewBindings.findChildViewById(rootView, id);
      if (btnEditEntry == null) {
        break missingId;
      }

      id = R.id.vaultNotes;
      TextView vaultNotes = ViewBindings.findChildViewById(rootView, id);
      if (vaultNotes == null) {
        break missingId;
      }

      id = R.id.vaultTitle;
      TextView vaultTitle = ViewBindings.findChildViewById(rootView, id);
      if (vaultTitle == null) {
        break missingId;
      }

      // The cast throws a ClassCastException if the root is not a LinearLayout.
      return new ItemVaultEntryBinding((LinearLayout) rootView, btnDeleteEntry, btnEditEntry,
          vaultNotes, vaultTitle);
    }
    // Resolves the ID of the first missing view to its resource name so the error message
    // identifies it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
