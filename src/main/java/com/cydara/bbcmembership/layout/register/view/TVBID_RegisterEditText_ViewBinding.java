/*
 * Finds five child views of a TVBID_RegisterEditText by id and assigns them to its fields. This
 * set has no hint view, unlike the two hint variants. unbind clears the same five fields and may
 * be called only once, after the constructor has run.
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

public class TVBID_RegisterEditText_ViewBinding implements Unbinder {
  private TVBID_RegisterEditText target;

  public TVBID_RegisterEditText_ViewBinding(TVBID_RegisterEditText target) {
    // The target View is its own lookup root here.
    this(target, target);
  }

  public TVBID_RegisterEditText_ViewBinding(TVBID_RegisterEditText target, View source) {
    this.target = target;

    // Each required lookup throws if the id is absent or the view's class does not match. The
    // quoted string identifies the field in that message.
    target.tvbid_titleTextView = Utils.findRequiredViewAsType(source, R.id.tvbid_titleTextView, "field 'tvbid_titleTextView'", TextView.class);
    target.tvbid_contentLayout = Utils.findRequiredViewAsType(source, R.id.tvbid_contentLayout, "field 'tvbid_contentLayout'", RelativeLayout.class);
    target.tvbid_contentEditText = Utils.findRequiredViewAsType(source, R.id.tvbid_contentEditText, "field 'tvbid_contentEditText'", EditText.class);
    target.tvbid_errorTextView = Utils.findRequiredViewAsType(source, R.id.tvbid_errorTextView, "field 'tvbid_errorTextView'", TextView.class);
    target.tvbid_hideButton = Utils.findRequiredViewAsType(source, R.id.tvbid_hideButton, "field 'tvbid_hideButton'", Button.class);
  }

  @Override
  public void unbind() {
    TVBID_RegisterEditText target = this.target;
    // A null target means unbind already ran. It throws instead of repeating the clearing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvbid_titleTextView = null;
    target.tvbid_contentLayout = null;
    target.tvbid_contentEditText = null;
    target.tvbid_errorTextView = null;
    target.tvbid_hideButton = null;
  }
}
