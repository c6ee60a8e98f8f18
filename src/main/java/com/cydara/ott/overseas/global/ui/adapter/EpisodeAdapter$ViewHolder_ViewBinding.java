/*
 * Looks up each view of an episode row by resource id inside the given root view and stores it in
 * the matching field of EpisodeAdapter.ViewHolder, then nulls all those fields again on unbind so
 * the holder stops holding the views. The constructor does every lookup at once, so a layout
 * missing any of these ids fails right there rather than later during binding. Calling unbind a
 * second time throws, because the first call has already cleared the stored target.
 */
package com.cydara.ott.overseas.global.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.cydara.ott.overseas.global.R;

public class EpisodeAdapter$ViewHolder_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and nulled by unbind; a null value is how unbind tells that the
   * bindings were already cleared.
   */
  private EpisodeAdapter.ViewHolder target;

  public EpisodeAdapter$ViewHolder_ViewBinding(EpisodeAdapter.ViewHolder target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when the id is absent from the layout or the view is not of
    // the requested class; the quoted text names the field in that error message.
    target.ivPosterEpisode = Utils.findRequiredViewAsType(source, R.id.iv_poster_episode, "field 'ivPosterEpisode'", ImageView.class);
    target.ivVip = Utils.findRequiredViewAsType(source, R.id.iv_vip, "field 'ivVip'", ImageView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tvName'", TextView.class);
    target.tvEpisodeNumber = Utils.findRequiredViewAsType(source, R.id.tv_episode_number, "field 'tvEpisodeNumber'", TextView.class);
    target.tvTime = Utils.findRequiredViewAsType(source, R.id.tv_time, "field 'tvTime'", TextView.class);
    target.ivIconTime = Utils.findRequiredViewAsType(source, R.id.iv_icon_time, "field 'ivIconTime'", ImageView.class);
    target.duration = Utils.findRequiredViewAsType(source, R.id.tv_duration, "field 'duration'", TextView.class);
    target.btnNowPlaying = Utils.findRequiredViewAsType(source, R.id.btn_now_playing, "field 'btnNowPlaying'", TextView.class);
    target.errorMsg = Utils.findRequiredViewAsType(source, R.id.error_msg, "field 'errorMsg'", TextView.class);
    target.statusBarBg = Utils.findRequiredViewAsType(source, R.id.status_bar_bg, "field 'statusBarBg'", ImageView.class);
    target.statusBarLayout = Utils.findRequiredViewAsType(source, R.id.status_bar_layout, "field 'statusBarLayout'", ConstraintLayout.class);
    target.statusBar = Utils.findRequiredViewAsType(source, R.id.status_bar, "field 'statusBar'", ImageView.class);
    // Bound as a plain View with no type check, so any view class under this id is accepted; the
    // holder only sets a click listener on it.
    target.downloadLayout = Utils.findRequiredView(source, R.id.download, "field 'downloadLayout'");
    target.download = Utils.findRequiredViewAsType(source, R.id.img_download, "field 'download'", ImageView.class);
    target.downloadProgress = Utils.findRequiredViewAsType(source, R.id.img_download_progress, "field 'downloadProgress'", DonutProgress.class);
  }

  @Override
  public void unbind() {
    EpisodeAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The field is cleared before the view fields, so a repeated call hits the check above even
    // though the view fields are already null.
    this.target = null;

    target.ivPosterEpisode = null;
    target.ivVip = null;
    target.tvName = null;
    target.tvEpisodeNumber = null;
    target.tvTime = null;
    target.ivIconTime = null;
    target.duration = null;
    target.btnNowPlaying = null;
    target.errorMsg = null;
    target.statusBarBg = null;
    target.statusBarLayout = null;
    target.statusBar = null;
    target.downloadLayout = null;
    target.download = null;
    target.downloadProgress = null;
  }
}
