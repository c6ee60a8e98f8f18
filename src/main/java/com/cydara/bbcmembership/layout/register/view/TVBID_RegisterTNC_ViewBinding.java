/*
 * Binds the checkbox and text view of a TVBID_RegisterTNC to its fields and clears them on unbind.
 * Lookups run under the target View by default, and unbind may succeed only once.
 */
package com.cydara.bbcmembership.layout.register.view;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cydara.bbcmembership.R;

public class TVBID_RegisterTNC_ViewBinding implements Unbinder {
  private TVBID_RegisterTNC target;

  public TVBID_RegisterTNC_ViewBinding(TVBID_RegisterTNC target) {
    this(target, target);
  }

  public TVBID_RegisterTNC_ViewBinding(TVBID_RegisterTNC target, View source) {
    this.target = target;

    // Binding throws at once if either id is missing or the view has the wrong class. The quoted
    // field name appears in that error.
    target.tvbid_registerTNCCheckbox = Utils.findRequiredViewAsType(source, R.id.tvbid_registerTNCCheckbox, "field 'tvbid_registerTNCCheckbox'", CheckBox.class);
    target.tvbid_registerTNCTextView = Utils.findRequiredViewAsType(source, R.id.tvbid_registerTNCTextView, "field 'tvbid_registerTNCTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    TVBID_RegisterTNC target = this.target;
    // Reaching this with a null target means the binding was already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvbid_registerTNCCheckbox = null;
    target.tvbid_registerTNCTextView = null;
  }
}
