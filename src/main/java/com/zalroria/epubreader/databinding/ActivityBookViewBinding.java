/*
 * Holds typed references to the reading screen's views: the FrameLayout root, a menu bar with
 * bookmark, bookmark-list, contents, text-size, sync and hide buttons, a back button, a status
 * line and a ProgressWebView. Both inflate overloads build the activity_book_view layout and pass
 * its root to bind. bind looks up each child by id in a fixed order and either returns a fully
 * populated instance or throws, naming the first id it could not find. The fields are final and
 * set once by the private constructor, so every instance has all views present.
 */
package com.zalroria.epubreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.zalroria.epubreader.ProgressWebView;
import com.zalroria.epubreader.R;

public final class ActivityBookViewBinding implements ViewBinding {
  /**
   * Same object as bookViewRoot; getRoot returns it.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton bookAddBookmark;

  @NonNull
  public final ImageButton bookBack;

  @NonNull
  public final MaterialButton bookBookmarkList;

  @NonNull
  public final MaterialButton bookContents;

  @NonNull
  public final MaterialButton bookHideMenu;

  @NonNull
  public final LinearLayout bookMenuBar;

  @NonNull
  public final TextView bookStatus;

  @NonNull
  public final MaterialButton bookSync;

  @NonNull
  public final MaterialButton bookTextSize;

  @NonNull
  public final FrameLayout bookViewRoot;

  /**
   * The view under book_webview must be a ProgressWebView. If it is another class, bind fails with
   * a ClassCastException at the assignment, not with the missing-view exception.
   */
  @NonNull
  public final ProgressWebView bookWebview;

  /**
   * Private, so instances come only from bind, after every argument has been found.
   */
  private ActivityBookViewBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton bookAddBookmark, @NonNull ImageButton bookBack,
      @NonNull MaterialButton bookBookmarkList, @NonNull MaterialButton bookContents,
      @NonNull MaterialButton bookHideMenu, @NonNull LinearLayout bookMenuBar,
      @NonNull TextView bookStatus, @NonNull MaterialButton bookSync,
      @NonNull MaterialButton bookTextSize, @NonNull FrameLayout bookViewRoot,
      @NonNull ProgressWebView bookWebview) {
    this.rootView = rootView;
    this.bookAddBookmark = bookAddBookmark;
    this.bookBack = bookBack;
    this.bookBookmarkList = bookBookmarkList;
    this.bookContents = bookContents;
    this.bookHideMenu = bookHideMenu;
    this.bookMenuBar = bookMenuBar;
    this.bookStatus = bookStatus;
    this.bookSync = bookSync;
    this.bookTextSize = bookTextSize;
    this.bookViewRoot = bookViewRoot;
    this.bookWebview = bookWebview;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBookViewBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the root gets no layout params from one and is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBookViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false and attaching by hand below means bind always receives the inflated root, not
    // the parent that inflate returns when attaching. A given parent still supplies the root's
    // layout params. If attachToParent is true, parent must not be null, because addView is called
    // on it directly.
    View root = inflater.inflate(R.layout.activity_book_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBookViewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.book_add_bookmark;
      MaterialButton bookAddBookmark = ViewBindings.findChildViewById(rootView, id);
      if (bookAddBookmark == null) {
        break missingId;
      }

      id = R.id.book_back;
      ImageButton bookBack = ViewBindings.findChildViewById(rootView, id);
      if (bookBack == null) {
        break missingId;
      }

      id = R.id.book_bookmark_list;
      MaterialButton bookBookmarkList = ViewBindings.findChildViewById(rootView, id);
      if (bookBookmarkList == null) {
        break missingId;
      }

      id = R.id.book_contents;
      MaterialButton bookContents = ViewBindings.findChildViewById(rootView, id);
      if (bookContents == null) {
        break missingId;
      }

      id = R.id.book_hide_menu;
      MaterialButton bookHideMenu = ViewBindings.findChildViewById(rootView, id);
      if (bookHideMenu == null) {
        break missingId;
      }

      id = R.id.book_menu_bar;
      LinearLayout bookMenuBar = ViewBindings.findChildViewById(rootView, id);
      if (bookMenuBar == null) {
        break missingId;
      }

      id = R.id.book_status;
      TextView bookStatus = ViewBindings.findChildViewById(rootView, id);
      if (bookStatus == null) {
        break missingId;
      }

      id = R.id.book_sync;
      MaterialButton bookSync = ViewBindings.findChildViewById(rootView, id);
      if (bookSync == null) {
        break missingId;
      }

      id = R.id.book_text_size;
      MaterialButton bookTextSize = ViewBindings.findChildViewById(rootView, id);
      if (bookTextSize == null) {
        break missingId;
      }

      // The root itself, cast rather than looked up, so bookViewRoot and getRoot() are the same
      // FrameLayout. A root of another type throws ClassCastException here.
      FrameLayout bookViewRoot = (FrameLayout) rootView;

      id = R.id.book_webview;
      ProgressWebView bookWebview = ViewBindings.findChildViewById(rootView, id);
      if (bookWebview == null) {
        break missingId;
      }

      return new ActivityBookViewBinding((FrameLayout) rootView, bookAddBookmark, bookBack,
          bookBookmarkList, bookContents, bookHideMenu, bookMenuBar, bookStatus, bookSync,
          bookTextSize, bookViewRoot, bookWebview);
    }
    // getResourceName gives the full package:type/entry name. For example, a missing sync button
    // yields "Missing required view with ID: com.zalroria.epubreader:id/book_sync". Only the first
    // missing id in lookup order is reported, even when several are absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
