/*
 * Binds the title, content layout, edit text, hint, error text and hide button of a
 * TVBID_RegisterEditTextWithHint to its fields, and releases them on unbind. Lookups run under a
 * source view, which by default is the target itself. unbind throws if the binding was already
 * cleared, so it must run exactly once after construction.
 */
package com.cydara.bbcmembership.layout.register.view;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cydara.bbcmembership.R;

public class TVBID_RegisterEditTextWithHint_ViewBinding implements Unbinder {
  private TVBID_RegisterEditTextWithHint target;

  public TVBID_RegisterEditTextWithHint_ViewBinding(TVBID_RegisterEditTextWithHint target) {
    // Passing target twice is possible only because the target is a View; its own subtree is
    // searched.
    this(target, target);
  }

  public TVBID_RegisterEditTextWithHint_ViewBinding(TVBID_RegisterEditTextWithHint target,
      View source) {
    this.target = target;

    // A missing id or a view of another class raises an exception right away, with the quoted
    // field name in its message. No field is left null after a successful constructor.
    target.tvbid_titleTextView = Utils.findRequiredViewAsType(source, R.id.tvbid_titleTextView, "field 'tvbid_titleTextView'", TextView.class);
    target.tvbid_contentLayout = Utils.findRequiredViewAsType(source, R.id.tvbid_contentLayout, "field 'tvbid_contentLayout'", RelativeLayout.class);
    target.tvbid_contentEditText = Utils.findRequiredViewAsType(source, R.id.tvbid_contentEditText, "field 'tvbid_contentEditText'", EditText.class);
    target.tvbid_hintTextView = Utils.findRequiredViewAsType(source, R.id.tvbid_hintTextView, "field 'tvbid_hintTextView'", TextView.class);
    target.tvbid_errorTextView = Utils.findRequiredViewAsType(source, R.id.tvbid_errorTextView, "field 'tvbid_errorTextView'", TextView.class);
    target.tvbid_hideButton = Utils.findRequiredViewAsType(source, R.id.tvbid_hideButton, "field 'tvbid_hideButton'", Button.class);
  }

  @Override
  public void unbind() {
    TVBID_RegisterEditTextWithHint target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Dropping the stored target first makes any repeated unbind fail at the check above.
    this.target = null;

    // Nulling the fields lets the views be collected even while the target object is still held.
    target.tvbid_titleTextView = null;
    target.tvbid_contentLayout = null;
    target.tvbid_contentEditText = null;
    target.tvbid_hintTextView = null;
    target.tvbid_errorTextView = null;
    target.tvbid_hideButton = null;
  }
}
