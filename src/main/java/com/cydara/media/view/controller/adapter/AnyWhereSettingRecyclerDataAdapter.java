/*
 * Renders one of three selection lists (quality, audio language or subtitle language) for a
 * settings panel. It reads the rows straight from the AnyWhereSettingUIController passed in and
 * writes the user's pick back into it. The SettingType fixed at construction decides which
 * controller list getItemCount, onBindViewHolder and the row click use, so one adapter instance
 * serves exactly one list. A tap stores the picked value as the controller's current value,
 * reports the position to the optional OnFSSettingListener, then rebinds all rows so the check
 * mark moves. Labels come from string resources looked up by the lowercased item name, with
 * numbered or raw-text fallbacks.
 */
package com.cydara.media.view.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cydara.media.info.VideoSettingsInfo;
import com.cydara.media.util.Util;
import com.cydara.media.view.controller.impl.AnyWhereSettingUIController;
import com.cydara.mediaplayer.R;

import java.util.HashMap;

public class AnyWhereSettingRecyclerDataAdapter extends RecyclerView.Adapter<AnyWhereSettingRecyclerDataAdapter.MyViewHolder> {
   public static final String         TAG = AnyWhereSettingRecyclerDataAdapter.class.getName();

   //Context
   private AnyWhereSettingUIController mSettingFSUIController;
   private Context                     mContext;

   //Data
   private SettingType                 settingType;
   // Numbering for audio languages that have no string resource
   private HashMap<String, Integer>    languageIndexForOther = new HashMap<>();
   //Listener
   private OnFSSettingListener         mListener;


   /**
    * Only the method matching the adapter's SettingType is called, with the tapped row's position
    * in that type's controller list.
    */
   public interface OnFSSettingListener {
      void onAudio(final int position);

      void onSutitle(final int position);

      void onQuality(final int position);
   }

   public enum SettingType {
      QUALITY,
      AUDIO,
      SUBTITLE
   }

   public void setSettingListener(OnFSSettingListener mListener) {
      this.mListener = mListener;
   }

   /**
    * Holds the check-mark image and label of one row; the whole row view is the click target.
    */
   public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

      public ImageView checkBox;
      public TextView  textView;

      public MyViewHolder(View view) {
         super(view);
         itemView.setOnClickListener(this);
         checkBox = view.findViewById(R.id.iv_child_checkbox);
         textView = view.findViewById(R.id.tv_childName);
      }

      @Override
      public void onClick(View view) {

         // The layout position indexes the same controller list that onBindViewHolder read, so the
         // stored value matches the label that was tapped.
         final int itemPosition = getLayoutPosition();

         if (settingType == SettingType.QUALITY) {
            mSettingFSUIController.setCurrentQuality(mSettingFSUIController.getQualitylist()
                                                                           .get(itemPosition));
            if (mListener != null) {
               mListener.onQuality(itemPosition);
            }
         } else if (settingType == SettingType.AUDIO) {
            mSettingFSUIController.setCurrentAudioLanguage(mSettingFSUIController.getAudioLanguageList()
                                                                                 .get(itemPosition));
            if (mListener != null) {
               mListener.onAudio(itemPosition);
            }
         } else if (settingType == SettingType.SUBTITLE) {
            // For subtitles the stored current value is the Subtitle's language string rather than
            // the object, which is what onBindViewHolder compares against.
            mSettingFSUIController.setCurrentSubtitleLanguage(mSettingFSUIController.getSubtitleLanguageList()
                                                                                    .get(itemPosition)
                                                                                    .getLanguage());
            if (mListener != null) {
               mListener.onSutitle(itemPosition);
            }
         }
         // Rebinding every row is what hides the old check mark and shows the new one; updating
         // only the tapped row would leave the previous selection checked.
         AnyWhereSettingRecyclerDataAdapter.this.notifyDataSetChanged();
      }
   }


   public AnyWhereSettingRecyclerDataAdapter(Context context, AnyWhereSettingUIController mSettingFSUIController, SettingType settingType) {
      // Only the application context is kept, so the adapter holds no Activity reference; it is
      // used only for resource lookups and strings.
      this.mContext = context.getApplicationContext();
      this.mSettingFSUIController = mSettingFSUIController;
      this.settingType = settingType;
   }

   @Override
   public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // Inflated against the parent for its layout params but not attached, because RecyclerView
      // attaches item views itself.
      View itemView = LayoutInflater.from(parent.getContext())
                                    .inflate(R.layout.anywhere_setting_item_child, parent, false);
      return new MyViewHolder(itemView);
   }

   @Override
   public void onBindViewHolder(final MyViewHolder holder, final int position) {
      if (settingType == SettingType.QUALITY) {
         String currentItem = mSettingFSUIController.getQualitylist()
                                                    .get(position);

         // The check mark shows only when the current quality equals this row's text, so a null
         // current value leaves every row unchecked; INVISIBLE keeps the row's width stable.
         if (mSettingFSUIController.getCurrentQuality() != null && mSettingFSUIController.getCurrentQuality()
                                                                                         .equals(currentItem)) {
            holder.checkBox.setVisibility(View.VISIBLE);
         } else {
            holder.checkBox.setVisibility(View.INVISIBLE);
         }

         // The lowercased item name is passed to Util.getResId and a result above zero is treated
         // as a found string; for example "HD" is looked up as "hd", and if nothing is found the
         // raw "HD" is shown.
         int resourceId = Util.getResId(mContext, currentItem.toLowerCase());
         if (resourceId > 0) {
            holder.textView.setText(mContext.getString(resourceId));
         } else {
            holder.textView.setText(currentItem);
         }

      } else if (settingType == SettingType.AUDIO) {
         String currentItem = mSettingFSUIController.getAudioLanguageList()
                                                   .get(position);
         if (mSettingFSUIController.getCurrentAudioLanguage() != null && mSettingFSUIController.getCurrentAudioLanguage()
                                                                                               .equals(currentItem)) {
            holder.checkBox.setVisibility(View.VISIBLE);
         } else {
            holder.checkBox.setVisibility(View.INVISIBLE);
         }
         int resourceId = Util.getResId(mContext, currentItem.toLowerCase());

         // Live audio rows are labeled by position only, ignoring any resource: the third row
         // shows the audio string followed by 3.
         if (mSettingFSUIController != null && mSettingFSUIController.isLive()) {
            holder.textView.setText(mContext.getString(R.string.audio) + (position + 1));
         } else if (resourceId <= 0) {
            // Non-live items without a resource reuse the number given earlier, else get map size
            // plus one; with two entries already stored, a new item gets 3.
            if (languageIndexForOther.containsKey(currentItem)) {
               holder.textView.setText(mContext.getString(R.string.audio) + String.valueOf(languageIndexForOther.get(currentItem)));
            } else {
               int index    = languageIndexForOther.size() + 1;
               String temp = mContext.getString(R.string.audio) + index;
               languageIndexForOther.put(currentItem, index);
               holder.textView.setText(temp);
            }
         } else {
            holder.textView.setText(mContext.getString(resourceId));
         }

      } else if (settingType == SettingType.SUBTITLE) {
         String currentItem = mSettingFSUIController.getSubtitleLanguageList()
                                                    .get(position)
                                                    .getLanguage();
         if (mSettingFSUIController.getCurrentSubtitleLanguage() != null && mSettingFSUIController.getCurrentSubtitleLanguage()
                                                                                                  .equals(currentItem)) {
            holder.checkBox.setVisibility(View.VISIBLE);
         } else {
            holder.checkBox.setVisibility(View.INVISIBLE);
         }
         // Subtitle resources use a "sub_" prefix, so language "EN" is looked up as "sub_en".
         int resourceId = Util.getResId(mContext, "sub_" + currentItem.toLowerCase());

         // Live subtitles prefer the resource label and fall back to the subtitle string plus
         // position plus one; non-live ones fall back to the raw language text.
         if (mSettingFSUIController != null && mSettingFSUIController.isLive()) {

            if (resourceId <= 0) {

               holder.textView.setText(mContext.getString(R.string.subtitle) + (position + 1));

            } else {
               holder.textView.setText(mContext.getString(resourceId));
            }
         } else if (resourceId > 0) {
            holder.textView.setText(mContext.getString(resourceId));
         } else {
            holder.textView.setText(currentItem);
         }

      }
   }

   @Override
   public int getItemCount() {
      // A null controller list counts as zero rows, so the adapter can be attached before the
      // lists are set; the final return covers a null settingType.
      if (settingType == SettingType.QUALITY) {

         return mSettingFSUIController.getQualitylist() == null ? 0 : mSettingFSUIController.getQualitylist()
                                                                                            .size();
      } else if (settingType == SettingType.AUDIO) {
         return mSettingFSUIController.getAudioLanguageList() == null ? 0 : mSettingFSUIController.getAudioLanguageList()
                                                                                                   .size();
      } else if (settingType == SettingType.SUBTITLE) {
         return mSettingFSUIController.getSubtitleLanguageList() == null ? 0 : mSettingFSUIController.getSubtitleLanguageList()
                                                                                                      .size();
      }

      return 0;
   }

}
