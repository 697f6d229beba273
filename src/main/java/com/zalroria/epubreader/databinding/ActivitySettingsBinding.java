/*
 * Binds the settings screen: a toolbar and a FragmentContainerView under a LinearLayout root.
 * inflate builds activity_settings and routes through bind. bind looks up both views by id, the
 * container first, and throws naming whichever is missing first.
 */
package com.zalroria.epubreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalroria.epubreader.R;

public final class ActivitySettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Only the container view is bound; no fragment it may host is referenced here.
   */
  @NonNull
  public final FragmentContainerView fragmentOtherSettings;

  @NonNull
  public final Toolbar settingsToolbar;

  private ActivitySettingsBinding(@NonNull LinearLayout rootView,
      @NonNull FragmentContainerView fragmentOtherSettings, @NonNull Toolbar settingsToolbar) {
    this.rootView = rootView;
    this.fragmentOtherSettings = fragmentOtherSettings;
    this.settingsToolbar = settingsToolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached and added by hand so bind receives the layout root. attachToParent true
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // If both views are missing, only fragment_other_settings is named, because it is looked up
    // first.
    missingId: {
      id = R.id.fragment_other_settings;
      FragmentContainerView fragmentOtherSettings = ViewBindings.findChildViewById(rootView, id);
      if (fragmentOtherSettings == null) {
        break missingId;
      }

      id = R.id.settings_toolbar;
      Toolbar settingsToolbar = ViewBindings.findChildViewById(rootView, id);
      if (settingsToolbar == null) {
        break missingId;
      }

      return new ActivitySettingsBinding((LinearLayout) rootView, fragmentOtherSettings,
          settingsToolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
