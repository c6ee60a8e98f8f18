/*
 * Fills ProfileFragment's view fields from its layout and wires four tappable views to the same
 * onClick method. The constructor finds each id under the given source view, casts it to the
 * field's type and keeps each clickable view locally. unbind nulls all eighteen fields on the
 * fragment and detaches the four listeners.
 */
package com.cydara.ott.overseas.global.ui.profile;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import com.cydara.ott.overseas.global.R;

/**
 * Binds the Account screen's views to the fragment's fields; the cover, the avatar, restore purchases
 * and the contact email's edit icon go to onClick(View). unbind() may be called at most once.
 */
public class ProfileFragment_ViewBinding implements Unbinder {
  /**
   * The fragment being bound, or null once unbind has run.
   */
  private ProfileFragment target;

  /**
   * The four views given listeners, kept here only so unbind can clear them.
   */
  private View viewBackground;
  private View viewProfileImage;
  private View viewChangeContactEmail;
  private View viewBtnRestorePurchase;

  /**
   * There is no window-based constructor here, so the caller supplies the fragment's root view.
   * Each required lookup throws if the id is missing or the view is of the wrong type.
   */
  public ProfileFragment_ViewBinding(final ProfileFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.background, "field 'background' and method 'onClick'");
    target.background = Utils.castView(view, R.id.background, "field 'background'", ImageView.class);
    viewBackground = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // p0 is the tapped view, which is how the shared onClick tells the four sources apart.
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.profileImage, "field 'profileImage' and method 'onClick'");
    target.profileImage = Utils.castView(view, R.id.profileImage, "field 'profileImage'", ImageView.class);
    viewProfileImage = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // These fields use Material and AppCompat types, so the layout must use those classes, or the
    // lookup throws.
    target.status = Utils.findRequiredViewAsType(source, R.id.status, "field 'status'", TextInputEditText.class);
    target.etContactEmail = Utils.findRequiredViewAsType(source, R.id.et_contact_email, "field 'etContactEmail'", AppCompatEditText.class);
    target.contactEmailLayout = Utils.findRequiredViewAsType(source, R.id.contact_email_layout, "field 'contactEmailLayout'", TextInputLayout.class);
    target.contactEmailTitle = Utils.findRequiredViewAsType(source, R.id.contactEmailTitle, "field 'contactEmailTitle'", TextView.class);
    target.emailTitle = Utils.findRequiredViewAsType(source, R.id.emailTitle, "field 'emailTitle'", TextView.class);
    target.email = Utils.findRequiredViewAsType(source, R.id.email, "field 'email'", TextView.class);
    view = Utils.findRequiredView(source, R.id.changeContactEmail, "field 'changeContactEmail' and method 'onClick'");
    target.changeContactEmail = Utils.castView(view, R.id.changeContactEmail, "field 'changeContactEmail'", ImageView.class);
    viewChangeContactEmail = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.phone = Utils.findRequiredViewAsType(source, R.id.phone, "field 'phone'", TextView.class);
    target.subscriptions = Utils.findRequiredViewAsType(source, R.id.subscriptions, "field 'subscriptions'", LinearLayout.class);
    target.gender = Utils.findRequiredViewAsType(source, R.id.gender, "field 'gender'", TextView.class);
    target.birth = Utils.findRequiredViewAsType(source, R.id.birth, "field 'birth'", TextView.class);
    target.mToolbarBack = Utils.findRequiredViewAsType(source, R.id.toolbar_back, "field 'mToolbarBack'", ImageView.class);
    target.mToolbarTitle = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field 'mToolbarTitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_restore_purchase, "field 'restorePurchase' and method 'onClick'");
    // The field restorePurchase binds the id btn_restore_purchase, so the field name and the id
    // differ.
    target.restorePurchase = Utils.castView(view, R.id.btn_restore_purchase, "field 'restorePurchase'", AppCompatButton.class);
    viewBtnRestorePurchase = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.tvAppVersion = Utils.findRequiredViewAsType(source, R.id.tv_app_version, "field 'tvAppVersion'", TextView.class);
    // changePassword is bound as a plain View and gets no listener from this binding.
    target.changePassword = Utils.findRequiredView(source, R.id.changePassword, "field 'changePassword'");
  }

  @Override
  public void unbind() {
    ProfileFragment target = this.target;
    // Checked and cleared before any field is touched, so a second call throws instead of clearing
    // again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.background = null;
    target.profileImage = null;
    target.status = null;
    target.etContactEmail = null;
    target.contactEmailLayout = null;
    target.contactEmailTitle = null;
    target.emailTitle = null;
    target.email = null;
    target.changeContactEmail = null;
    target.phone = null;
    target.subscriptions = null;
    target.gender = null;
    target.birth = null;
    target.mToolbarBack = null;
    target.mToolbarTitle = null;
    target.restorePurchase = null;
    target.tvAppVersion = null;
    target.changePassword = null;

    // No null checks are needed, because the constructor required all four views or threw.
    viewBackground.setOnClickListener(null);
    viewBackground = null;
    viewProfileImage.setOnClickListener(null);
    viewProfileImage = null;
    viewChangeContactEmail.setOnClickListener(null);
    viewChangeContactEmail = null;
    viewBtnRestorePurchase.setOnClickListener(null);
    viewBtnRestorePurchase = null;
  }
}
