/*
 * Fills six view fields of a TVBID_RegisterEditTextWithHint2 from its layout and clears them
 * again. A constructor finds each child by id under a source view and stores it on the target.
 * unbind then nulls the same fields, so binding has to happen first, and unbind can succeed only
 * once per binding.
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

public class TVBID_RegisterEditTextWithHint2_ViewBinding implements Unbinder {
  private TVBID_RegisterEditTextWithHint2 target;

  public TVBID_RegisterEditTextWithHint2_ViewBinding(TVBID_RegisterEditTextWithHint2 target) {
    // The target is itself a View, so it serves as the root that its own children are searched
    // under.
    this(target, target);
  }

  public TVBID_RegisterEditTextWithHint2_ViewBinding(TVBID_RegisterEditTextWithHint2 target,
      View source) {
    this.target = target;

    // Each lookup throws if the id is missing under source or the view is not the given class; the
    // quoted text names the field in that error. A layout lacking any of these six views therefore
    // fails here, at construction, instead of leaving a null field.
    target.tvbid_titleTextView = Utils.findRequiredViewAsType(source, R.id.tvbid_titleTextView, "field 'tvbid_titleTextView'", TextView.class);
    target.tvbid_contentLayout = Utils.findRequiredViewAsType(source, R.id.tvbid_contentLayout, "field 'tvbid_contentLayout'", RelativeLayout.class);
    target.tvbid_contentEditText = Utils.findRequiredViewAsType(source, R.id.tvbid_contentEditText, "field 'tvbid_contentEditText'", EditText.class);
    target.tvbid_hintTextView = Utils.findRequiredViewAsType(source, R.id.tvbid_hintTextView, "field 'tvbid_hintTextView'", TextView.class);
    target.tvbid_errorTextView = Utils.findRequiredViewAsType(source, R.id.tvbid_errorTextView, "field 'tvbid_errorTextView'", TextView.class);
    target.tvbid_hideButton = Utils.findRequiredViewAsType(source, R.id.tvbid_hideButton, "field 'tvbid_hideButton'", Button.class);
  }

  @Override
  public void unbind() {
    TVBID_RegisterEditTextWithHint2 target = this.target;
    // this.target is cleared before the fields, so a second unbind hits this check and throws
    // rather than passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvbid_titleTextView = null;
    target.tvbid_contentLayout = null;
    target.tvbid_contentEditText = null;
    target.tvbid_hintTextView = null;
    target.tvbid_errorTextView = null;
    target.tvbid_hideButton = null;
  }
}
