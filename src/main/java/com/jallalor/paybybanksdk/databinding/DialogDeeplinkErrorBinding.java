/*
 * Wraps the deep-link error dialog layout, whose root is a LinearLayout, and exposes its title,
 * message, and close and retry buttons as non-null fields. inflate creates the view and passes it
 * to bind, which resolves all four children and throws if any is absent.
 */
package com.jallalor.paybybanksdk.databinding;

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

import com.jallalor.paybybanksdk.R;

public final class DialogDeeplinkErrorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnDialogClose;

  @NonNull
  public final Button btnDialogRetry;

  @NonNull
  public final TextView tvDialogMessage;

  @NonNull
  public final TextView tvDialogTitle;

  private DialogDeeplinkErrorBinding(@NonNull LinearLayout rootView, @NonNull Button btnDialogClose,
      @NonNull Button btnDialogRetry, @NonNull TextView tvDialogMessage,
      @NonNull TextView tvDialogTitle) {
    this.rootView = rootView;
    this.btnDialogClose = btnDialogClose;
    this.btnDialogRetry = btnDialogRetry;
    this.tvDialogMessage = tvDialogMessage;
    this.tvDialogTitle = tvDialogTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDeeplinkErrorBinding inflate(@NonNull LayoutInflater inflater) {
    // The result is unattached, so it suits passing to a dialog builder's setView, which takes
    // ownership of the view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDeeplinkErrorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false keeps the returned view as the LinearLayout root that bind
    // expects. The view is attached afterwards only on request, and a null parent with
    // attachToParent true fails in addView.
    View root = inflater.inflate(R.layout.dialog_deeplink_error, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDeeplinkErrorBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in a fixed order and stop at the first missing view, so the error names only
    // that one ID even if several are absent.
    missingId: {
      id = R.id.btnDialogClose;
      Button btnDialogClose = ViewBindings.findChildViewById(rootView, id);
      if (btnDialogClose == null) {
        break missingId;
      }

      id = R.id.btnDialogRetry;
      Button btnDialogRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnDialogRetry == null) {
        break missingId;
      }

      id = R.id.tvDialogMessage;
      TextView tvDialogMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvDialogMessage == null) {
        break missingId;
      }

      id = R.id.tvDialogTitle;
      TextView tvDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDialogTitle == null) {
        break missingId;
      }

      // The root is cast rather than looked up, so binding a view that is not a LinearLayout
      // throws ClassCastException.
      return new DialogDeeplinkErrorBinding((LinearLayout) rootView, btnDialogClose, btnDialogRetry,
          tvDialogMessage, tvDialogTitle);
    }
    // Turns the ID left in id by the failed step into a name such as
    // com.jallalor.paybybanksdk:id/tvDialogTitle for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
