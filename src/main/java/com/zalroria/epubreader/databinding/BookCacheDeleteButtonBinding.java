/*
 * Wraps a layout whose root is a single Button with no bound children, so bind only checks the
 * root for null and casts it. inflate builds book_cache_delete_button the same way the screen
 * bindings do.
 */
package com.zalroria.epubreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zalroria.epubreader.R;

public final class BookCacheDeleteButtonBinding implements ViewBinding {
  @NonNull
  private final Button rootView;

  private BookCacheDeleteButtonBinding(@NonNull Button rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public Button getRoot() {
    return rootView;
  }

  @NonNull
  public static BookCacheDeleteButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BookCacheDeleteButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.book_cache_delete_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BookCacheDeleteButtonBinding bind(@NonNull View rootView) {
    // There are no child lookups here to catch a bad input, so null is rejected explicitly. A root
    // that is not a Button fails with ClassCastException at the cast below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new BookCacheDeleteButtonBinding((Button) rootView);
  }
}
