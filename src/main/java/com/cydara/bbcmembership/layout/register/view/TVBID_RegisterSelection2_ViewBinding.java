/*
 * Binds four views of a TVBID_RegisterSelection2: title, content layout, content text and error
 * text. There is no hide button. unbind nulls those fields and refuses to run a second time.
 */
package com.cydara.bbcmembership.layout.register.view;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cydara.bbcmembership.R;

public class TVBID_RegisterSelection2_ViewBinding implements Unbinder {
  private TVBID_RegisterSelection2 target;

  public TVBID_RegisterSelection2_ViewBinding(TVBID_RegisterSelection2 target) {
    // The target is a View, so it is searched directly for its children.
    this(target, target);
  }

  public TVBID_RegisterSelection2_ViewBinding(TVBID_RegisterSelection2 target, View source) {
    this.target = target;

    target.tvbid_titleTextView = Utils.findRequiredViewAsType(source, R.id.tvbid_titleTextView, "field 'tvbid_titleTextView'", TextView.class);
    target.tvbid_contentLayout = Utils.findRequiredViewAsType(source, R.id.tvbid_contentLayout, "field 'tvbid_contentLayout'", RelativeLayout.class);
    // Although the field is named for an edit text, the view is looked up and cast as a plain
    // TextView. Binding fails if the layout's view is not a TextView.
    target.tvbid_contentEditText = Utils.findRequiredViewAsType(source, R.id.tvbid_contentEditText, "field 'tvbid_contentEditText'", TextView.class);
    target.tvbid_errorTextView = Utils.findRequiredViewAsType(source, R.id.tvbid_errorTextView, "field 'tvbid_errorTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    TVBID_RegisterSelection2 target = this.target;
    // After the first unbind the stored target is null, so this throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvbid_titleTextView = null;
    target.tvbid_contentLayout = null;
    target.tvbid_contentEditText = null;
    target.tvbid_errorTextView = null;
  }
}
