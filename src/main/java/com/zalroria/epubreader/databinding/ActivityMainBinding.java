/*
 * Binds the main screen under a LinearLayout root: a toolbar, a status text, import, library and
 * recent buttons, a library panel, a SwipeRefreshLayout, a ScrollView, a book list LinearLayout
 * and an empty-state text. inflate builds activity_main and hands the root to bind. bind looks up
 * each child by id and returns an instance only when every one is found; otherwise it throws with
 * the name of the first missing id. pageRoot and getRoot() are the same LinearLayout.
 */
package com.zalroria.epubreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalroria.epubreader.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout bookList;

  @NonNull
  public final ScrollView bookScroll;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final Button importButton;

  @NonNull
  public final Button libraryButton;

  @NonNull
  public final LinearLayout libraryPanel;

  @NonNull
  public final LinearLayout pageRoot;

  /**
   * androidx SwipeRefreshLayout, found by id like the others, so the layout must give it
   * reading_refresh or bind throws.
   */
  @NonNull
  public final SwipeRefreshLayout readingRefresh;

  @NonNull
  public final Button recentButton;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final Toolbar toolbar;

  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout bookList,
      @NonNull ScrollView bookScroll, @NonNull TextView emptyText, @NonNull Button importButton,
      @NonNull Button libraryButton, @NonNull LinearLayout libraryPanel,
      @NonNull LinearLayout pageRoot, @NonNull SwipeRefreshLayout readingRefresh,
      @NonNull Button recentButton, @NonNull TextView statusText, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.bookList = bookList;
    this.bookScroll = bookScroll;
    this.emptyText = emptyText;
    this.importButton = importButton;
    this.libraryButton = libraryButton;
    this.libraryPanel = libraryPanel;
    this.pageRoot = pageRoot;
    this.readingRefresh = readingRefresh;
    this.recentButton = recentButton;
    this.statusText = statusText;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached root with no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false and calls addView below, so bind gets the inflated LinearLayout rather than the
    // parent that inflate returns when attaching. With attachToParent true, parent must not be
    // null.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.book_list;
      LinearLayout bookList = ViewBindings.findChildViewById(rootView, id);
      if (bookList == null) {
        break missingId;
      }

      id = R.id.book_scroll;
      ScrollView bookScroll = ViewBindings.findChildViewById(rootView, id);
      if (bookScroll == null) {
        break missingId;
      }

      id = R.id.empty_text;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.import_button;
      Button importButton = ViewBindings.findChildViewById(rootView, id);
      if (importButton == null) {
        break missingId;
      }

      id = R.id.library_button;
      Button libraryButton = ViewBindings.findChildViewById(rootView, id);
      if (libraryButton == null) {
        break missingId;
      }

      id = R.id.library_panel;
      LinearLayout libraryPanel = ViewBindings.findChildViewById(rootView, id);
      if (libraryPanel == null) {
        break missingId;
      }

      // The root itself, cast rather than looked up, so pageRoot and rootView are one object. A
      // root that is not a LinearLayout throws ClassCastException here, before the remaining
      // lookups run.
      LinearLayout pageRoot = (LinearLayout) rootView;

      id = R.id.reading_refresh;
      SwipeRefreshLayout readingRefresh = ViewBindings.findChildViewById(rootView, id);
      if (readingRefresh == null) {
        break missingId;
      }

      id = R.id.recent_button;
      Button recentButton = ViewBindings.findChildViewById(rootView, id);
      if (recentButton == null) {
        break missingId;
      }

      id = R.id.status_text;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root is cast again for the rootView argument; that argument and pageRoot are the same
      // object.
      return new ActivityMainBinding((LinearLayout) rootView, bookList, bookScroll, emptyText,
          importButton, libraryButton, libraryPanel, pageRoot, readingRefresh, recentButton,
          statusText, toolbar);
    }
    // For example, a layout with everything except the toolbar reaches this point with id set to
    // R.id.toolbar. That gives "Missing required view with ID:
    // com.zalroria.epubreader:id/toolbar".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
