/*
 * Wraps the payment screen layout, whose root is a CoordinatorLayout, and exposes typed non-null
 * references to its bottom sheet, buttons, error views, progress bar and WebView. Callers obtain
 * an instance either from inflate, which inflates the layout and hands the root to bind, or by
 * calling bind on a root they already hold. bind resolves every required child once, so later code
 * reads fields instead of repeating lookups. If any child is absent, it throws rather than
 * returning a partly filled object.
 */
package com.jallalor.paybybanksdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jallalor.paybybanksdk.R;

public final class ActivityFinonePaybybankBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ConstraintLayout bottomSheet;

  @NonNull
  public final Button btnClose;

  @NonNull
  public final Button btnRetry;

  @NonNull
  public final View dimBackground;

  @NonNull
  public final View dragHandle;

  @NonNull
  public final ImageView errorIcon;

  @NonNull
  public final LinearLayout errorStateLayout;

  @NonNull
  public final TextView errorTitle;

  /**
   * Holds the same object as rootView, because bind casts the root itself here instead of
   * searching for a child.
   */
  @NonNull
  public final CoordinatorLayout main;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final WebView webView;

  private ActivityFinonePaybybankBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ConstraintLayout bottomSheet, @NonNull Button btnClose, @NonNull Button btnRetry,
      @NonNull View dimBackground, @NonNull View dragHandle, @NonNull ImageView errorIcon,
      @NonNull LinearLayout errorStateLayout, @NonNull TextView errorTitle,
      @NonNull CoordinatorLayout main, @NonNull ProgressBar progressBar, @NonNull WebView webView) {
    this.rootView = rootView;
    this.bottomSheet = bottomSheet;
    this.btnClose = btnClose;
    this.btnRetry = btnRetry;
    this.dimBackground = dimBackground;
    this.dragHandle = dragHandle;
    this.errorIcon = errorIcon;
    this.errorStateLayout = errorStateLayout;
    this.errorTitle = errorTitle;
    this.main = main;
    this.progressBar = progressBar;
    this.webView = webView;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFinonePaybybankBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root is neither attached nor given parent layout params, so the
    // caller must place it, for example through setContentView(getRoot()).
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFinonePaybybankBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is always inflated with attach false and added by hand afterwards. A parent still
    // supplies layout params this way, and bind receives the layout root rather than the parent,
    // which inflate would return when attaching.
    View root = inflater.inflate(R.layout.activity_finone_paybybank, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFinonePaybybankBinding bind(@NonNull View rootView) {
    // Holds the ID currently being looked up, so after a break it identifies the view that was
    // missing.
    int id;
    // Each failed lookup breaks out of this labeled block to the throw below; only a complete set
    // of children reaches the return.
    missingId: {
      id = R.id.bottomSheet;
      ConstraintLayout bottomSheet = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheet == null) {
        break missingId;
      }

      id = R.id.btnClose;
      Button btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnRetry;
      Button btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.dimBackground;
      View dimBackground = ViewBindings.findChildViewById(rootView, id);
      if (dimBackground == null) {
        break missingId;
      }

      id = R.id.dragHandle;
      View dragHandle = ViewBindings.findChildViewById(rootView, id);
      if (dragHandle == null) {
        break missingId;
      }

      id = R.id.errorIcon;
      ImageView errorIcon = ViewBindings.findChildViewById(rootView, id);
      if (errorIcon == null) {
        break missingId;
      }

      id = R.id.errorStateLayout;
      LinearLayout errorStateLayout = ViewBindings.findChildViewById(rootView, id);
      if (errorStateLayout == null) {
        break missingId;
      }

      id = R.id.errorTitle;
      TextView errorTitle = ViewBindings.findChildViewById(rootView, id);
      if (errorTitle == null) {
        break missingId;
      }

      // The root is cast without any lookup, so a root that is not a CoordinatorLayout fails with
      // ClassCastException before any later view is checked.
      CoordinatorLayout main = (CoordinatorLayout) rootView;

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      return new ActivityFinonePaybybankBinding((CoordinatorLayout) rootView, bottomSheet, btnClose,
          btnRetry, dimBackground, dragHandle, errorIcon, errorStateLayout, errorTitle, main,
          progressBar, webView);
    }
    // Converts the numeric ID of the first missing view into its resource name, for example
    // com.jallalor.paybybanksdk:id/webView, so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
