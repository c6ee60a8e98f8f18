/*
 * Connects a TVBID_RegisterTNCPopupFragment to its title text, web view, and cancel and confirm
 * buttons. The constructor assigns the two fields. It then attaches click listeners that call
 * btnCancel and tvbid_confirmButton on the target. The button views are kept only so that unbind
 * can detach those listeners later. unbind nulls everything and throws if it is called again.
 */
package com.cydara.bbcmembership.layout.register.view;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cydara.bbcmembership.R;

public class TVBID_RegisterTNCPopupFragment_ViewBinding implements Unbinder {
  private TVBID_RegisterTNCPopupFragment target;

  /**
   * Held so unbind can remove the cancel listener. The target has no field for this view.
   */
  private View cancelButtonView;

  private View confirmButtonView;

  public TVBID_RegisterTNCPopupFragment_ViewBinding(final TVBID_RegisterTNCPopupFragment target) {
    // The target is not used as a View here; its window's decor view is the lookup root, so the
    // window must already exist.
    this(target, target.getWindow().getDecorView());
  }

  public TVBID_RegisterTNCPopupFragment_ViewBinding(final TVBID_RegisterTNCPopupFragment target,
      View source) {
    this.target = target;

    View view;
    target.tvbid_titleTextView = Utils.findRequiredViewAsType(source, R.id.tvbid_titleTextView, "field 'tvbid_titleTextView'", TextView.class);
    target.tvbid_webView = Utils.findRequiredViewAsType(source, R.id.tvbid_webView, "field 'tvbid_webView'", WebView.class);
    // This lookup is untyped. The quoted text names the method the click drives, for the error
    // raised when the id is missing.
    view = Utils.findRequiredView(source, R.id.tvbid_cancelButton, "method 'btnCancel'");
    cancelButtonView = view;
    // The debouncing listener drops repeat clicks that arrive before its shared enable flag is
    // reset. A quick double tap then calls btnCancel once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.btnCancel();
      }
    });
    view = Utils.findRequiredView(source, R.id.tvbid_confirmButton, "method 'tvbid_confirmButton'");
    confirmButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.tvbid_confirmButton();
      }
    });
  }

  @Override
  public void unbind() {
    TVBID_RegisterTNCPopupFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvbid_titleTextView = null;
    target.tvbid_webView = null;

    // Each listener captures target. Removing it stops the button views from keeping the fragment
    // alive after unbind.
    cancelButtonView.setOnClickListener(null);
    cancelButtonView = null;
    confirmButtonView.setOnClickListener(null);
    confirmButtonView = null;
  }
}
