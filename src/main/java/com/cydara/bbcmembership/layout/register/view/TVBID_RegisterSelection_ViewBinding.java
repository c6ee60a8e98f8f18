/*
 * Attaches four child views of a TVBID_RegisterSelection to its fields by id, with no button among
 * them. unbind reverses this once. A second call throws because the binding's own target reference
 * is gone.
 */
package com.cydara.bbcmembership.layout.register.view;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cydara.bbcmembership.R;

public class TVBID_RegisterSelection_ViewBinding implements Unbinder {
  private TVBID_RegisterSelection target;

  public TVBID_RegisterSelection_ViewBinding(TVBID_RegisterSelection target) {
    // The target View acts as the root for every lookup below.
    this(target, target);
  }

  public TVBID_RegisterSelection_ViewBinding(TVBID_RegisterSelection target, View source) {
    this.target = target;

    target.tvbid_titleTextView = Utils.findRequiredViewAsType(source, R.id.tvbid_titleTextView, "field 'tvbid_titleTextView'", TextView.class);
    target.tvbid_contentLayout = Utils.findRequiredViewAsType(source, R.id.tvbid_contentLayout, "field 'tvbid_contentLayout'", RelativeLayout.class);
    // This content view is requested as a TextView, not an EditText. A layout view that is not a
    // TextView makes binding fail.
    target.tvbid_contentEditText = Utils.findRequiredViewAsType(source, R.id.tvbid_contentEditText, "field 'tvbid_contentEditText'", TextView.class);
    target.tvbid_errorTextView = Utils.findRequiredViewAsType(source, R.id.tvbid_errorTextView, "field 'tvbid_errorTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    TVBID_RegisterSelection target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the stored reference first is what makes the check above catch repeated calls.
    this.target = null;

    target.tvbid_titleTextView = null;
    target.tvbid_contentLayout = null;
    target.tvbid_contentEditText = null;
    target.tvbid_errorTextView = null;
  }
}
