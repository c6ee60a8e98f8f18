/*
 * Connects MeMenuFragment to its layout. The constructor looks up each required view in source,
 * casts it into the fragment's matching field, and wraps its click in a DebouncingOnClickListener
 * that calls the fragment's handler. Each clickable view is also kept here, so unbind() can detach
 * its listener later. tvAppVersion is bound as a field only, with no click handler. After unbind()
 * the fragment's view fields are null, so the fragment must not touch them until a new binding is
 * made.
 */
package com.cydara.ott.overseas.global.ui.me;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cydara.ott.overseas.global.R;

/**
 * Binds the Me menu's views to the fragment's fields and each row to its click handler; the cover
 * and the avatar share onClick(View). unbind() may be called at most once.
 */
public class MeMenuFragment_ViewBinding implements Unbinder {
  /**
   * Non-null while bound. unbind() clears it first and treats null as the sign that the bindings
   * are gone.
   */
  private MeMenuFragment target;

  /**
   * Views kept only so that unbind() can remove their listeners, one per clickable view.
   */
  private View viewBackground;
  private View viewProfileImage;
  private View viewSubscription;
  private View viewMembership;
  private View viewAccount;
  private View viewPairWithTvApp;
  private View viewFavorite;
  private View viewDownload;
  private View viewRecentlyWatched;
  private View viewSettings;
  private View viewHelp;
  private View viewTerms;
  private View viewBtnLogOut;

  /**
   * Every lookup is required: findRequiredView throws when an id is missing from source. A layout
   * that lacks any of these ids therefore fails here, not later through a null field.
   */
  public MeMenuFragment_ViewBinding(final MeMenuFragment target, View source) {
    this.target = target;

    View view;
    // The description string only feeds the error message when the view is missing or of the wrong
    // type.
    view = Utils.findRequiredView(source, R.id.background, "field 'background' and method 'onClick'");
    // castView checks the type. If R.id.background were not an ImageView, binding would fail with
    // an error naming the field.
    target.background = Utils.castView(view, R.id.background, "field 'background'", ImageView.class);
    viewBackground = view;
    // DebouncingOnClickListener ignores a click that follows another too quickly, so a rapid
    // double tap runs the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Passes the clicked view on, so the shared onClick can tell the cover from the avatar.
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
    // From here on the handlers take no argument and the clicked view p0 is dropped, so each row
    // needs its own method.
    view = Utils.findRequiredView(source, R.id.subscription, "field 'subscription' and method 'onSubscriptionClick'");
    target.subscription = Utils.castView(view, R.id.subscription, "field 'subscription'", TextView.class);
    viewSubscription = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSubscriptionClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.membership, "field 'membership' and method 'onMembershipClick'");
    target.membership = Utils.castView(view, R.id.membership, "field 'membership'", TextView.class);
    viewMembership = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMembershipClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.account, "field 'account' and method 'onAccountClick'");
    target.account = Utils.castView(view, R.id.account, "field 'account'", TextView.class);
    viewAccount = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAccountClick();
      }
    });
    // The field name pairWithTvApp differs from the id pair_with_tv_app: the string names the
    // field, and the id picks the view.
    view = Utils.findRequiredView(source, R.id.pair_with_tv_app, "field 'pairWithTvApp' and method 'onPairTvAppClick'");
    target.pairWithTvApp = Utils.castView(view, R.id.pair_with_tv_app, "field 'pairWithTvApp'", TextView.class);
    viewPairWithTvApp = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPairTvAppClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.favorite, "field 'favorite' and method 'onFavoriteClick'");
    target.favorite = Utils.castView(view, R.id.favorite, "field 'favorite'", TextView.class);
    viewFavorite = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFavoriteClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.download, "field 'download' and method 'onDownloadClick'");
    target.download = Utils.castView(view, R.id.download, "field 'download'", TextView.class);
    viewDownload = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDownloadClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.recently_watched, "field 'recentlyWatched' and method 'onRecentlyWatchedClick'");
    target.recentlyWatched = Utils.castView(view, R.id.recently_watched, "field 'recentlyWatched'", TextView.class);
    viewRecentlyWatched = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRecentlyWatchedClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.settings, "field 'settings' and method 'onSettingsClick'");
    target.settings = Utils.castView(view, R.id.settings, "field 'settings'", TextView.class);
    viewSettings = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSettingsClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.help, "field 'help' and method 'onHelpClick'");
    target.help = Utils.castView(view, R.id.help, "field 'help'", TextView.class);
    viewHelp = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onHelpClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.terms, "field 'terms' and method 'onTermsClick'");
    target.terms = Utils.castView(view, R.id.terms, "field 'terms'", TextView.class);
    viewTerms = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTermsClick();
      }
    });
    // The log-out control is a Button, unlike the TextView rows above, and its id btn_log_out maps
    // to the field logout.
    view = Utils.findRequiredView(source, R.id.btn_log_out, "field 'logout' and method 'onLogOutClick'");
    target.logout = Utils.castView(view, R.id.btn_log_out, "field 'logout'", Button.class);
    viewBtnLogOut = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLogOutClick();
      }
    });
    // Bound in one step with findRequiredViewAsType because no listener is attached, so no view
    // needs keeping for unbind().
    target.tvAppVersion = Utils.findRequiredViewAsType(source, R.id.tv_app_version, "field 'tvAppVersion'", TextView.class);
  }

  @Override
  public void unbind() {
    // Copied to a local so the field can be cleared at once, which marks the binding as spent
    // before any view field is touched.
    MeMenuFragment target = this.target;
    // A second call throws here rather than failing on the views already nulled below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fragment's view fields drops its references to the old views when the fragment
    // outlives its view.
    target.background = null;
    target.profileImage = null;
    target.subscription = null;
    target.membership = null;
    target.account = null;
    target.pairWithTvApp = null;
    target.favorite = null;
    target.download = null;
    target.recentlyWatched = null;
    target.settings = null;
    target.help = null;
    target.terms = null;
    target.logout = null;
    target.tvAppVersion = null;

    // Each listener is removed before its reference is dropped, so a stale view cannot go on
    // calling the fragment's handlers.
    viewBackground.setOnClickListener(null);
    viewBackground = null;
    viewProfileImage.setOnClickListener(null);
    viewProfileImage = null;
    viewSubscription.setOnClickListener(null);
    viewSubscription = null;
    viewMembership.setOnClickListener(null);
    viewMembership = null;
    viewAccount.setOnClickListener(null);
    viewAccount = null;
    viewPairWithTvApp.setOnClickListener(null);
    viewPairWithTvApp = null;
    viewFavorite.setOnClickListener(null);
    viewFavorite = null;
    viewDownload.setOnClickListener(null);
    viewDownload = null;
    viewRecentlyWatched.setOnClickListener(null);
    viewRecentlyWatched = null;
    viewSettings.setOnClickListener(null);
    viewSettings = null;
    viewHelp.setOnClickListener(null);
    viewHelp = null;
    viewTerms.setOnClickListener(null);
    viewTerms = null;
    viewBtnLogOut.setOnClickListener(null);
    viewBtnLogOut = null;
  }
}
