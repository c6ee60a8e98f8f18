/*
 * Looks up the five views of TVBID_RegisterEditText2 by id in a source tree and assigns them to
 * the target's fields, which is what ButterKnife.bind(this, view) relies on; unbind clears those
 * fields again.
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

public class TVBID_RegisterEditText2_ViewBinding implements Unbinder {
  private TVBID_RegisterEditText2 target;

  public TVBID_RegisterEditText2_ViewBinding(TVBID_RegisterEditText2 target) {
    // The single-argument form searches the target view itself.
    this(target, target);
  }

  public TVBID_RegisterEditText2_ViewBinding(TVBID_RegisterEditText2 target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if an id is absent or the view has a different type, and the
    // quoted field name is used in that message.
    target.tvbid_titleTextView = Utils.findRequiredViewAsType(source, R.id.tvbid_titleTextView, "field 'tvbid_titleTextView'", TextView.class);
    target.tvbid_contentLayout = Utils.findRequiredViewAsType(source, R.id.tvbid_contentLayout, "field 'tvbid_contentLayout'", RelativeLayout.class);
    target.tvbid_contentEditText = Utils.findRequiredViewAsType(source, R.id.tvbid_contentEditText, "field 'tvbid_contentEditText'", EditText.class);
    target.tvbid_errorTextView = Utils.findRequiredViewAsType(source, R.id.tvbid_errorTextView, "field 'tvbid_errorTextView'", TextView.class);
    target.tvbid_hideButton = Utils.findRequiredViewAsType(source, R.id.tvbid_hideButton, "field 'tvbid_hideButton'", Button.class);
  }

  @Override
  public void unbind() {
    TVBID_RegisterEditText2 target = this.target;
    // Unbinding works only once; a second call throws because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvbid_titleTextView = null;
    target.tvbid_contentLayout = null;
    target.tvbid_contentEditText = null;
    target.tvbid_errorTextView = null;
    target.tvbid_hideButton = null;
  }
}
