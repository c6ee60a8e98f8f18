/*
 * Connects PlayerActivity's view fields to views in its layout and routes taps to the activity's
 * handler methods through ButterKnife's helpers. The constructor finds each id under the source
 * view, casts the view to the field's type and stores it on the activity. Clickable views are also
 * kept in this object's fields so that unbind can detach their listeners. unbind nulls the
 * activity fields and the listeners, and may only follow the constructor once.
 */
package com.cydara.ott.overseas.global.ui.player;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cydara.ott.overseas.global.R;

/**
 * Assigns the views of activity_player to the activity's fields and sets its click handlers.
 * Every field's view is required; iv_program_info is optional and gets its handler only when the
 * layout has it.
 */
public class PlayerActivity_ViewBinding implements Unbinder {
  /**
   * The activity being bound. It becomes null after unbind, which is how a repeated unbind is
   * detected.
   */
  private PlayerActivity target;

  /**
   * Views whose listeners this binding set, kept so unbind can clear them. view_iv_program_info
   * stays null when the layout has no such id.
   */
  private View view_back;
  private View view_replay_layout;
  private View view_iv_program_synopsis;
  private View view_iv_favorite;
  private View view_iv_episode_mode;
  private View view_iv_free_episode;
  private View view_iv_program_info;

  public PlayerActivity_ViewBinding(PlayerActivity target) {
    // Uses the window's decor view as the lookup root, so the activity's layout must already be
    // set, or the required lookups throw.
    this(target, target.getWindow().getDecorView());
  }

  public PlayerActivity_ViewBinding(final PlayerActivity target, View source) {
    this.target = target;

    View view;
    target.rootView = Utils.findRequiredViewAsType(source, R.id.root_view, "field 'rootView'", ConstraintLayout.class);
    // findRequiredView throws, quoting the field and method text in its message, when the id is
    // missing. castView throws when the view is not of the given class.
    view = Utils.findRequiredView(source, R.id.back, "field 'back' and method 'onBackClick'");
    target.back = Utils.castView(view, R.id.back, "field 'back'", ImageView.class);
    view_back = view;
    // A debouncing listener, so a quick double tap runs onBackClick once rather than twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.replay_layout, "field 'replayLayout' and method 'onReplayClick'");
    target.replayLayout = Utils.castView(view, R.id.replay_layout, "field 'replayLayout'", ConstraintLayout.class);
    view_replay_layout = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onReplayClick();
      }
    });
    target.tvOnlyNoSg = Utils.findRequiredViewAsType(source, R.id.tv_only_no_sg, "field 'tvOnlyNoSg'", TextView.class);
    view = Utils.findRequiredView(source, R.id.iv_program_synopsis, "field 'ivProgramSynopsis' and method 'onProgramSynopsis'");
    // ivProgramSynopsis is stored as a plain View with no cast, so any view type with this id
    // binds.
    target.ivProgramSynopsis = view;
    view_iv_program_synopsis = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onProgramSynopsis();
      }
    });
    target.tvDescription = Utils.findRequiredViewAsType(source, R.id.tv_description, "field 'tvDescription'", TextView.class);
    view = Utils.findRequiredView(source, R.id.iv_favorite, "field 'ivFavorite' and method 'onFavoriteClick'");
    target.ivFavorite = Utils.castView(view, R.id.iv_favorite, "field 'ivFavorite'", ImageView.class);
    view_iv_favorite = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // castParam hands the tapped view to onFavoriteClick as an ImageView, and throws with the
        // named methods in its message if the view is another type.
        target.onFavoriteClick(Utils.castParam(p0, "doClick", 0, "onFavoriteClick", 0, ImageView.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_episode_mode, "field 'ivEpisodeMode' and method 'onEpisodeModeClick'");
    target.ivEpisodeMode = Utils.castView(view, R.id.iv_episode_mode, "field 'ivEpisodeMode'", ImageView.class);
    view_iv_episode_mode = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEpisodeModeClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_free_episode, "field 'ivFreeEpisode' and method 'onFreeEpisodeClick'");
    target.ivFreeEpisode = Utils.castView(view, R.id.iv_free_episode, "field 'ivFreeEpisode'", ImageView.class);
    view_iv_free_episode = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFreeEpisodeClick();
      }
    });
    target.tvProgrammeName = Utils.findRequiredViewAsType(source, R.id.tv_programme_name, "field 'tvProgrammeName'", TextView.class);
    target.tvRating = Utils.findRequiredViewAsType(source, R.id.tv_rating, "field 'tvRating'", TextView.class);
    target.tvEpisodeNumber = Utils.findRequiredViewAsType(source, R.id.tv_episode_number, "field 'tvEpisodeNumber'", TextView.class);
    // Plain findViewById rather than a required lookup, so layouts without iv_program_info still
    // bind. In that case onMoreClick gets no listener.
    view = source.findViewById(R.id.iv_program_info);
    if (view != null) {
      view_iv_program_info = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onMoreClick();
        }
      });
    }
  }

  @Override
  public void unbind() {
    // Read into a local first so the field can be cleared before the activity's fields are.
    PlayerActivity target = this.target;
    // A second unbind throws, because the target reference is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls all twelve view fields the constructor set on the activity, so any later use of them
    // in the activity sees null.
    target.rootView = null;
    target.back = null;
    target.replayLayout = null;
    target.tvOnlyNoSg = null;
    target.ivProgramSynopsis = null;
    target.tvDescription = null;
    target.ivFavorite = null;
    target.ivEpisodeMode = null;
    target.ivFreeEpisode = null;
    target.tvProgrammeName = null;
    target.tvRating = null;
    target.tvEpisodeNumber = null;

    // Each listener is an anonymous class holding the activity. Clearing them drops the views'
    // references back to it.
    view_back.setOnClickListener(null);
    view_back = null;
    view_replay_layout.setOnClickListener(null);
    view_replay_layout = null;
    view_iv_program_synopsis.setOnClickListener(null);
    view_iv_program_synopsis = null;
    view_iv_favorite.setOnClickListener(null);
    view_iv_favorite = null;
    view_iv_episode_mode.setOnClickListener(null);
    view_iv_episode_mode = null;
    view_iv_free_episode.setOnClickListener(null);
    view_iv_free_episode = null;
    // Only the optional view needs a null check; the constructor always set the six required ones
    // or threw.
    if (view_iv_program_info != null) {
      view_iv_program_info.setOnClickListener(null);
      view_iv_program_info = null;
    }
  }
}
