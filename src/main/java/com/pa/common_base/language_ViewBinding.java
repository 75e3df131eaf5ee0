/*
 * Links language's spinner field and update button to views under a root view, and undoes the link
 * in unbind. The one-argument constructor uses the window's decor view as the root. Update clicks
 * pass through a debouncing listener to onUpdateLocaleClick.
 */
package com.pa.common_base;

import android.view.View;
import android.widget.Spinner;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class language_ViewBinding implements Unbinder {
  private language target;

  private View localeUpdateView;

  @UiThread
  public language_ViewBinding(language target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public language_ViewBinding(final language target, View source) {
    this.target = target;

    View view;
    // Throws if the view is missing or is not a Spinner, so the layout must contain it.
    target.localeSpinner = Utils.findRequiredViewAsType(source, R.id.localeSpinner, "field 'localeSpinner'", Spinner.class);
    view = Utils.findRequiredView(source, R.id.localeUpdate, "method 'onUpdateLocaleClick'");
    localeUpdateView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onUpdateLocaleClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    language target = this.target;
    // unbind may run only once. A second call throws because target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.localeSpinner = null;

    // Removing the listener drops the callback's reference to the activity.
    localeUpdateView.setOnClickListener(null);
    localeUpdateView = null;
  }
}
