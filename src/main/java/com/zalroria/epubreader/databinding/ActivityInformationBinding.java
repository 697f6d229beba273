/*
 * Binds the information screen: an androidx Toolbar and six text views for build date, developer,
 * update link, update status, version and website, under a LinearLayout root. inflate builds
 * activity_information and hands the root to bind. bind fetches each view by id and either
 * constructs the binding or throws for the first id it cannot find. No view is optional, so every
 * field is non-null once an instance exists.
 */
package com.zalroria.epubreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalroria.epubreader.R;

public final class ActivityInformationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView informationBuildDate;

  @NonNull
  public final TextView informationDeveloper;

  /**
   * androidx Toolbar; a view of another class under this id fails the assignment in bind with
   * ClassCastException.
   */
  @NonNull
  public final Toolbar informationToolbar;

  @NonNull
  public final TextView informationUpdateLink;

  @NonNull
  public final TextView informationUpdateStatus;

  @NonNull
  public final TextView informationVersion;

  @NonNull
  public final TextView informationWebsite;

  /**
   * Reached only through bind, after every lookup has succeeded.
   */
  private ActivityInformationBinding(@NonNull LinearLayout rootView,
      @NonNull TextView informationBuildDate, @NonNull TextView informationDeveloper,
      @NonNull Toolbar informationToolbar, @NonNull TextView informationUpdateLink,
      @NonNull TextView informationUpdateStatus, @NonNull TextView informationVersion,
      @NonNull TextView informationWebsite) {
    this.rootView = rootView;
    this.informationBuildDate = informationBuildDate;
    this.informationDeveloper = informationDeveloper;
    this.informationToolbar = informationToolbar;
    this.informationUpdateLink = informationUpdateLink;
    this.informationUpdateStatus = informationUpdateStatus;
    this.informationVersion = informationVersion;
    this.informationWebsite = informationWebsite;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInformationBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates a detached root with no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInformationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so bind gets the layout root itself. If attachToParent is true
    // with a null parent, parent.addView throws NullPointerException, so callers that attach must
    // pass a parent.
    View root = inflater.inflate(R.layout.activity_information, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityInformationBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Lookups run in alphabetical order of id name. That order decides which id is reported when
    // more than one view is missing.
    missingId: {
      id = R.id.information_build_date;
      TextView informationBuildDate = ViewBindings.findChildViewById(rootView, id);
      if (informationBuildDate == null) {
        break missingId;
      }

      id = R.id.information_developer;
      TextView informationDeveloper = ViewBindings.findChildViewById(rootView, id);
      if (informationDeveloper == null) {
        break missingId;
      }

      id = R.id.information_toolbar;
      Toolbar informationToolbar = ViewBindings.findChildViewById(rootView, id);
      if (informationToolbar == null) {
        break missingId;
      }

      id = R.id.information_update_link;
      TextView informationUpdateLink = ViewBindings.findChildViewById(rootView, id);
      if (informationUpdateLink == null) {
        break missingId;
      }

      id = R.id.information_update_status;
      TextView informationUpdateStatus = ViewBindings.findChildViewById(rootView, id);
      if (informationUpdateStatus == null) {
        break missingId;
      }

      id = R.id.information_version;
      TextView informationVersion = ViewBindings.findChildViewById(rootView, id);
      if (informationVersion == null) {
        break missingId;
      }

      id = R.id.information_website;
      TextView informationWebsite = ViewBindings.findChildViewById(rootView, id);
      if (informationWebsite == null) {
        break missingId;
      }

      // The root has no field of its own here and is reached only through getRoot(). A root that
      // is not a LinearLayout throws ClassCastException at this cast, even after all lookups
      // succeeded.
      return new ActivityInformationBinding((LinearLayout) rootView, informationBuildDate,
          informationDeveloper, informationToolbar, informationUpdateLink, informationUpdateStatus,
          informationVersion, informationWebsite);
    }
    // For example, a layout without information_version leaves id at that value, and the message
    // ends in com.zalroria.epubreader:id/information_version.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
