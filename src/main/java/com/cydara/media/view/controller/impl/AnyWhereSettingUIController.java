/*
 * Builds and drives a full-screen settings panel holding three lists (quality, audio, subtitle)
 * plus close and OK buttons. The constructor inflates the layout hidden and attaches one
 * AnyWhereSettingRecyclerDataAdapter per list, each reading its data back from this controller.
 * Callers fill the lists and current values through the setters, then call show, which makes the
 * panel visible and refreshes all three adapters. The adapters write user picks back through the
 * setCurrent methods, and OK passes the three current values to the OnSettingListener before
 * hiding. Among the ViewController methods, only setViewEventListener and getContainerView do
 * anything; the rest are empty or return null.
 */
package com.cydara.media.view.controller.impl;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydara.media.enums.DisplayStatus;
import com.cydara.media.enums.VideoPlayerUIComponent;
import com.cydara.media.info.VideoSettingsInfo;
import com.cydara.media.util.Util;
import com.cydara.media.view.controller.ViewController;
import com.cydara.media.view.controller.adapter.AnyWhereSettingRecyclerDataAdapter;
import com.cydara.mediaplayer.R;

import java.util.List;

public class AnyWhereSettingUIController implements ViewController, View.OnClickListener {

   private final static String TAG = AnyWhereSettingUIController.class.getName();

   // Setting Listener
   public interface OnSettingListener {
      /**
       * The arguments are the current quality, audio and subtitle strings at the moment OK is
       * pressed; any of them is null if it was never set or picked.
       */
      public void onSettings(final String resolution, final String AudioLanguage, final String subtitleLanguage);
   }

   // View
   private LayoutInflater inflater;
   private View             controller;
   private ImageView        mCloseButton;
   private Button           mOkButton;
   private RecyclerView     mQualityRecyclerView;
   private RecyclerView     mAudioRecyclerView;
   private RecyclerView     mSubtitleRecyclerView;
   /**
    * Fixed at construction; the adapters read it through isLive to switch audio and subtitle rows
    * to position-based labels.
    */
   private boolean          isLive    = false;

   // Listener
   private ViewEventListener viewEventListener;
   private OnSettingListener mListener;

   // List
   private List<String>                    mQualitylist;
   private List<String>                    mAudioLanguageList;
   /**
    * Stored as given; the subtitle adapter reads getLanguage from each element, both for labels
    * and for the value it stores on a tap.
    */
   private List<VideoSettingsInfo.Subtitle> mSubtitleLanguageList;

   // Data
   private String   mCurrentAudioLanguage;
   /**
    * The adapters compare these with equals to place check marks, so null means no row is checked
    * in that list.
    */
   private String   mCurrentSubtitleLanguage;
   private String   mCurrentQuality;
   private Activity mActivity;

   /**
    * The Activity must be non-null here, because init builds the inflater from it immediately. The
    * panel view exists after construction but is never added to a parent by this class;
    * getContainerView exposes it.
    */
   public AnyWhereSettingUIController(Activity activity, boolean isLive) {
      this.mActivity = activity;
      this.isLive = isLive;
      init();
   }

   private void init() {
      inflater = LayoutInflater.from(mActivity);
      // Inflated with no parent, so show sets the layout params itself; the panel starts GONE.
      controller = inflater.inflate(R.layout.setting_controller_anywhere, null, false);
      controller.setVisibility(View.GONE);
      mCloseButton = controller.findViewById(R.id.close);
      mCloseButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            hide();
         }
      });
      mOkButton = controller.findViewById(R.id.dialog_ok_button);
      // OK reports the picks and then hides; close only hides, but picks the adapters already
      // stored stay in the current fields.
      mOkButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {

            if (mListener != null) {
               mListener.onSettings(getCurrentQuality(), getCurrentAudioLanguage(), getCurrentSubtitleLanguage());
            }
            hide();
         }
      });
      mQualityRecyclerView = controller.findViewById(R.id.quality_recyclerView);
      mQualityRecyclerView.setHasFixedSize(true);

      mAudioRecyclerView = controller.findViewById(R.id.audio_recyclerView);
      mAudioRecyclerView.setHasFixedSize(true);

      mSubtitleRecyclerView = controller.findViewById(R.id.subtitle_recyclerView);
      mSubtitleRecyclerView.setHasFixedSize(true);


      mQualityRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));

      mAudioRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));

      mSubtitleRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));

      // Each adapter receives this controller and reads its lists at bind time, so a list replaced
      // through a setter appears on the next refresh, for example in show.
      AnyWhereSettingRecyclerDataAdapter qualitySettingAdapter = new AnyWhereSettingRecyclerDataAdapter(mActivity, this, AnyWhereSettingRecyclerDataAdapter.SettingType.QUALITY);
      AnyWhereSettingRecyclerDataAdapter audioSettingAdapter   = new AnyWhereSettingRecyclerDataAdapter(mActivity, this, AnyWhereSettingRecyclerDataAdapter.SettingType.AUDIO);
      AnyWhereSettingRecyclerDataAdapter subtitleSettingAdapter= new AnyWhereSettingRecyclerDataAdapter(mActivity, this, AnyWhereSettingRecyclerDataAdapter.SettingType.SUBTITLE);

      mQualityRecyclerView.setAdapter(qualitySettingAdapter);
      mAudioRecyclerView.setAdapter(audioSettingAdapter);
      mSubtitleRecyclerView.setAdapter(subtitleSettingAdapter);

   }

   public void setSettingListener(OnSettingListener mListener) {
      this.mListener = mListener;
   }

   public List<String> getQualitylist() {
      return mQualitylist;
   }

   public void setQualitylist(List<String> mQualitylist) {
      this.mQualitylist = mQualitylist;
   }

   public List<String> getAudioLanguageList() {
      return mAudioLanguageList;
   }

   public void setAudioLanguageList(List<String> mAudioLanguageList) {
      // The list is replaced by what Util.getAudioLanguageListAfterSort returns, so the audio
      // adapter's positions refer to that returned list, not the caller's.
      this.mAudioLanguageList = Util.getAudioLanguageListAfterSort(mAudioLanguageList);
   }

   public List<VideoSettingsInfo.Subtitle> getSubtitleLanguageList() {
      return mSubtitleLanguageList;
   }

   public void setSubtitleLanguageList(List<VideoSettingsInfo.Subtitle> mSubtitleLanguageList) {
      this.mSubtitleLanguageList = mSubtitleLanguageList;
   }

   public String getCurrentQuality() {
      return mCurrentQuality;
   }

   public void setCurrentQuality(String mCurrentQuality) {
      this.mCurrentQuality = mCurrentQuality;
   }

   public String getCurrentAudioLanguage() {
      return mCurrentAudioLanguage;
   }

   public void setCurrentAudioLanguage(String mCurrentAudioLanguage) {
      this.mCurrentAudioLanguage = mCurrentAudioLanguage;
   }

   public String getCurrentSubtitleLanguage() {
      return mCurrentSubtitleLanguage;
   }

   public void setCurrentSubtitleLanguage(String mCurrentSubtitleLanguage) {
      this.mCurrentSubtitleLanguage = mCurrentSubtitleLanguage;
   }


   public void show() {
      if (mActivity != null) {
         // The work is run on the UI thread, so show can be called from any thread; nothing
         // happens when mActivity is null.
         mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               if (controller != null) {
                  // Uses FrameLayout params that fill the parent both ways and are centered.
                  FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
                  controller.setLayoutParams(params);
                  controller.setVisibility(View.VISIBLE);
               }

               // Refreshing all three adapters makes lists and current values set since the last
               // show visible.
               if (mQualityRecyclerView != null && mQualityRecyclerView.getAdapter() != null) {
                  mQualityRecyclerView.getAdapter()
                                      .notifyDataSetChanged();
               }

               if (mAudioRecyclerView != null && mAudioRecyclerView.getAdapter() != null) {
                  mAudioRecyclerView.getAdapter()
                                    .notifyDataSetChanged();
               }

               if (mSubtitleRecyclerView != null && mSubtitleRecyclerView.getAdapter() != null) {
                  mSubtitleRecyclerView.getAdapter()
                                       .notifyDataSetChanged();
               }

            }
         });
      }
   }

   public void hide() {
      if (mActivity != null) {
         // Like show, this is run on the UI thread; when called from another thread, isShowing may
         // still report the old state until that runnable runs.
         mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               if (controller != null) {
                  controller.setVisibility(View.GONE);
               }
            }
         });
      }
   }

   public boolean isShowing() {
      if (controller == null)
         return false;
      // Reads the view's visibility directly, so a panel that is shown but never attached to a
      // parent still counts as showing.
      return controller.getVisibility() == View.VISIBLE ? true : false;
   }

   public boolean isLive() {
      return isLive;
   }

   @Override
   public void initialize() {

   }

   @Override
   public void setViewEventListener(ViewEventListener viewEventListener) {
      this.viewEventListener = viewEventListener;
   }

   @Override
   public View getContainerView() {
      return controller;
   }

   @Override
   public ViewGroup getLayoutContainer() {
      return null;
   }

   @Override
   public View getViewById(int type) {
      return null;
   }

   @Override
   public View getViewByTag(Object tag) {
      return null;
   }

   @Override
   public <E extends ViewEvent> void setViewVisibility(E event, int visible) {

   }

   @Override
   public void setViewStatus(VideoPlayerUIComponent videoPlayUIComponent, DisplayStatus status) {

   }

   @Override
   public void onViewEventComplete(ViewEvent viewEvent, Object... values) {

   }

   @Override
   public void onClick(View view) {

   }
}
