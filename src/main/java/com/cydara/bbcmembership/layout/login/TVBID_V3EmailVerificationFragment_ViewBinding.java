/*
 * Binds the email-verification fragment's views to its fields when the binding is constructed, and
 * routes the submit and back buttons to the fragment's onSubmitClicked and onBackClicked. unbind
 * reverses the binding: it nulls the fields and detaches both listeners. The constructor runs once
 * against the inflated layout root, and unbind may be called only once after that.
 */
package com.cydara.bbcmembership.layout.login;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cydara.bbcmembership.R;
import com.cydara.bbcmembership.layout.register.view.TVBID_RegisterEditText;

public class TVBID_V3EmailVerificationFragment_ViewBinding implements Unbinder {
  /**
   * Holds the bound fragment until unbind; null means the bindings were already cleared.
   */
  private TVBID_V3EmailVerificationFragment target;

  /**
   * Button views kept only so that unbind can detach their click listeners.
   */
  private View submitButtonView;
  private View backButtonView;

  public TVBID_V3EmailVerificationFragment_ViewBinding(final TVBID_V3EmailVerificationFragment target, View source) {
    this.target = target;

    View view;
    target.tvbid_bgImageView = Utils.findRequiredViewAsType(source, R.id.tvbid_bgImageView, "field 'tvbid_bgImageView'", ImageView.class);
    target.tvbid_logoImageView = Utils.findRequiredViewAsType(source, R.id.tvbid_logoImageView, "field 'tvbid_logoImageView'", ImageView.class);
    target.tvbid_editTextEmail = Utils.findRequiredViewAsType(source, R.id.tvbid_editTextEmail, "field 'tvbid_editTextEmail'", TVBID_RegisterEditText.class);
    target.tvbid_editTextConfirmEmail = Utils.findRequiredViewAsType(source, R.id.tvbid_editTextConfirmEmail, "field 'tvbid_editTextConfirmEmail'", TVBID_RegisterEditText.class);
    // The view is looked up once and then cast, so one instance is assigned to the field and also
    // gets the click listener; the description string names both uses in the error if the id is
    // missing.
    view = Utils.findRequiredView(source, R.id.tvbid_submitButton, "field 'tvbid_submitButton' and method 'onSubmitClicked'");
    target.tvbid_submitButton = Utils.castView(view, R.id.tvbid_submitButton, "field 'tvbid_submitButton'", Button.class);
    submitButtonView = view;
    // A debouncing listener collapses rapid repeated taps, so onSubmitClicked is not run twice in
    // quick succession.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onSubmitClicked();
      }
    });
    target.tvbid_tvQuery = Utils.findRequiredViewAsType(source, R.id.tvbid_tvQuery, "field 'tvbid_tvQuery'", TextView.class);
    target.tvbid_textviewBottomMessage = Utils.findRequiredViewAsType(source, R.id.tvbid_textviewBottomMessage, "field 'tvbid_textviewBottomMessage'", TextView.class);
    // The back button has no field on the fragment, only a handler, so only the local reference is
    // stored.
    view = Utils.findRequiredView(source, R.id.tvbid_backButton, "method 'onBackClicked'");
    backButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onBackClicked();
      }
    });
  }

  @Override
  public void unbind() {
    TVBID_V3EmailVerificationFragment target = this.target;
    // A second unbind call fails here instead of dereferencing the already cleared references.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvbid_bgImageView = null;
    target.tvbid_logoImageView = null;
    target.tvbid_editTextEmail = null;
    target.tvbid_editTextConfirmEmail = null;
    target.tvbid_submitButton = null;
    target.tvbid_tvQuery = null;
    target.tvbid_textviewBottomMessage = null;

    // Clearing the listeners drops the anonymous classes that hold the fragment, so the views no
    // longer keep it reachable.
    submitButtonView.setOnClickListener(null);
    submitButtonView = null;
    backButtonView.setOnClickListener(null);
    backButtonView = null;
  }
}
