/*
 * Shows a programme's episodes as RecyclerView rows mixed with ad banner rows, marking the
 * selected episode, drawing a watch-progress bar from history and showing each episode's download
 * state. addItemsWithAd appends to a full list and a free-only list, and items points at one of
 * the two, so lookups by position, next episode and view type all follow the current filter.
 * Download callbacks write into downloadStatusMap and localDownloadListMap and then either patch
 * the visible row directly or call notifyItemChanged, so that onBindViewHolder redraws the row
 * from those maps. setLocalDownloadListMap has to be called before any episode with download
 * enabled is bound, because binding reads that map without a null check.
 */
package com.cydara.ott.overseas.global.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.cydara.go.bean.Episode;
import com.cydara.go.bean.EpisodeHistory;
import com.cydara.go.bean.Programme;
import com.cydara.go.bean.ad.EpisodeItem;
import com.cydara.nexdownload.info.NxbOfflinePlaybackInfo;
import com.cydara.ott.overseas.global.R;
import com.cydara.ott.overseas.global.ads.AdAdapter;
import com.cydara.ott.overseas.global.ads.AdBuilder;
import com.cydara.ott.overseas.global.ads.AdRequestBuilder;
import com.cydara.ott.overseas.global.ads.EpisodeAd;
import com.cydara.ott.overseas.global.common.OnEpisodeClickListener;
import com.cydara.ott.overseas.global.common.PreferencesController;
import com.cydara.ott.overseas.global.common.Utils;
import com.cydara.ott.overseas.global.download.DownloadUtils;
import com.cydara.ott.overseas.global.enums.AdPage;
import com.cydara.ott.overseas.global.enums.AdType;
import com.cydara.ott.overseas.global.network.NetworkRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Builds on AdAdapter, whose onBindViewHolder and getAdViewHolder handle the ad rows; this class
 * adds the episode rows and supplies the banner request through getAdRequest.
 */
public class EpisodeAdapter extends AdAdapter {

    private static final String TAG = EpisodeAdapter.class.getSimpleName();
    private OnEpisodeClickListener listener;
    /**
     * Points at mAllItems or mFreeItems once addItemsWithAd or showFreeItemsOnly has run, so an
     * add made through items also changes whichever list it points at.
     */
    private List<EpisodeItem> items = new ArrayList<>();
    /**
     * Every episode and ad entry passed to addItemsWithAd, in the order the batches arrived.
     */
    private List<EpisodeItem> mAllItems = new ArrayList<>();
    /**
     * Free episodes only, with ad entries put back in by Utils.getItemsWithAd; it persists across
     * calls and grows with each new batch.
     */
    private List<EpisodeItem> mFreeItems = new ArrayList<>();
    /**
     * Last viewed positions per episode, used for the progress bar and for the resume position on
     * click.
     */
    List<EpisodeHistory> episodeHistoryList;
    /**
     * Matched by episode id after a cast to Episode, so it has to hold an episode and not an ad
     * entry.
     */
    private EpisodeItem selected;
    private Programme programme;
    /**
     * Episode rows use type 1; ad rows use the literal 2 in both onCreateViewHolder and
     * getItemViewType.
     */
    public static final int ITEM_VIEW_TYPE_EPISODE = 1;
    private boolean isFreeOnly = false;

    /** Download **/
    private RecyclerView recyclerView;
    /**
     * Expiry time and status per video, matched by video id in getDownloadInfo and changed by the
     * update and remove methods.
     */
    List<Episode> downloadInfoEpisodeList;
    /**
     * Download status keyed by the integer video id.
     */
    HashMap<Integer, DownloadUtils.DownloadStatus> downloadStatusMap;
    /**
     * Keyed by the video id as a string, so the int-based methods convert with Integer.toString
     * before a lookup.
     */
    HashMap<String, NxbOfflinePlaybackInfo> localDownloadListMap;

    public EpisodeAdapter(OnEpisodeClickListener listener) {
        this.listener = listener;
        // Passes 4 to the base adapter, the same number that initFreeItems passes to
        // Utils.getItemsWithAd.
        this.setAdMultiplicity(4);
        setStopLoadAnyAdView(true);
        this.setShowInitialDefaultBanner(false);
    }

    /**
     * Appends to whatever list items currently refers to; after addItemsWithAd that is mAllItems
     * or mFreeItems itself.
     */
    public void addItems(List<Episode> episodes) {
        this.items.addAll(episodes);
        notifyDataSetChanged();
    }

    /**
     * The full list takes the batch as given, while the free list is extended from this batch
     * alone, and items is then pointed at the list the filter asks for.
     */
    public void addItemsWithAd(List<EpisodeItem> episodes) {
        this.mAllItems.addAll(episodes);
        initFreeItems(episodes);
        if (isFreeOnly) {
            this.items = mFreeItems;
        } else {
            this.items = mAllItems;
        }
        notifyDataSetChanged();
    }

    /**
     * Since items aliases a backing list, the entry goes into mAllItems or mFreeItems without
     * being checked for being free.
     */
    public void addItemWithAd(EpisodeItem episode) {
        this.items.add(episode);
        notifyDataSetChanged();
    }

    public void setProgramme(Programme programme) {
        this.programme = programme;
    }

    public List<EpisodeItem> getItems() {
        return items;
    }

    public void setSelected(EpisodeItem selected) {
        this.selected = selected;
        notifyDataSetChanged();
    }

    public List<EpisodeHistory> getEpisodeHistoryList() {
        return episodeHistoryList;
    }

    public void setEpisodeHistoryList(List<EpisodeHistory> episodeHistoryList) {
        this.episodeHistoryList = episodeHistoryList;
        notifyDataSetChanged();
    }

    /**
     * Returns the last view duration of the first history entry with this episode id, or -1 when
     * no history is set or none matches; callers treat -1 as "no history".
     */
    public double getHistoryDuration(int episodeId) {
        if (this.episodeHistoryList != null) {
            for (EpisodeHistory history : this.episodeHistoryList) {
                if (history.getEpisodeId() == episodeId) {
                    return history.getLastViewDuration();
                }
            }
        }
        return -1;
    }

    /**
     * indexOf compares with equals: if selected is not in items it gives -1 and the result is
     * items[0]. With 5 items and the selection at index 4, the next index is 5, which is not below
     * 5, so the result is null. The next entry may be an ad.
     */
    public EpisodeItem getNextEpisode() {
        int nextIndex = items.indexOf(selected) + 1;
        if (nextIndex < items.size()) {
            return items.get(nextIndex);
        }
        return null;
    }

    public EpisodeItem getSelectedEpisode() {
        return this.selected;
    }

    /**
     * Only the reference is swapped, with no copy, so both backing lists stay intact and switching
     * back restores the full list.
     */
    public void showFreeItemsOnly(boolean freeOnly) {
        this.isFreeOnly = freeOnly;
        if (isFreeOnly) {
            items = mFreeItems;
        } else {
            items = mAllItems;
        }
        notifyDataSetChanged();
    }

    /**
     * Collects the free, non-ad episodes of the new batch, counts the non-ad entries already in
     * mFreeItems, and passes that count so the ad spacing continues from earlier batches. For
     * example, a first batch with 6 free episodes gives a count of 0 and the next batch gives 6.
     */
    private void initFreeItems(List<EpisodeItem> episodes) {
        List<EpisodeItem> freeEpisodes = new ArrayList<>();
        int previousEpisodeCount = 0;
        for (EpisodeItem item : episodes) {
            // isAdvert is checked first so that the cast to Episode is only reached for episode
            // entries.
            if (!item.isAdvert() && ((Episode) item).isFree()) {
                freeEpisodes.add(item);
            }
        }
        for (EpisodeItem item : mFreeItems) {
            if (!item.isAdvert()) {
                previousEpisodeCount++;
            }
        }
        // The leading ad entry is added only on non-tablet devices and only while mFreeItems is
        // still empty, which means the first batch.
        if (!PreferencesController.getInstance().isTablet() &&
                mFreeItems.size() == 0) {
            mFreeItems.addAll(Utils.addItemWithAd(EpisodeAd::new));
        }
        mFreeItems.addAll(Utils.getItemsWithAd(freeEpisodes, 4, EpisodeAd::new, previousEpisodeCount));
    }

    /********************
     *
     *  Download - Start
     *
     *******************/

    public void setRecyclerView(RecyclerView recyclerView) {
        // Lets the download callbacks find the holder currently on screen and update its views
        // without a full rebind.
        this.recyclerView = recyclerView;
    }

    /**
     * Sets the visible row's icon to paused and records PAUSED so that later binds agree. When the
     * video is not in the current items, for example because the free-only filter hides it, only
     * the map changes.
     */
    public void setDownloadPause(int videoId) {
        int position = getPositionByVideoId(videoId);
        if (recyclerView != null && position != -1) {
            ViewHolder holder = (ViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
            if (holder != null) {
                holder.download.setImageResource(R.drawable.btn_download_episode_paused);
            }
        }
        if (downloadStatusMap != null) {
            downloadStatusMap.put(videoId, DownloadUtils.DownloadStatus.PAUSED);
        }
    }

    /**
     * Same pattern as setDownloadPause, but it shows the waiting icon and records PENDING.
     */
    public void setDownloadStartOrResume(int videoId) {
        int position = getPositionByVideoId(videoId);
        if (recyclerView != null && position != -1) {
            ViewHolder holder = (ViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
            if (holder != null) {
                holder.download.setImageResource(R.drawable.btn_download_episode_wait);
            }
        }
        if (downloadStatusMap != null) {
            downloadStatusMap.put(videoId, DownloadUtils.DownloadStatus.PENDING);
        }
    }

    /**
     * Passes -1 as the store length.
     */
    public void setDownloading(int videoId, int progress) {
        setDownloading(videoId,progress,-1);
    }
    /**
     * A progress of -1 marks the video FAILED and rebinds the row, so onBindViewHolder shows the
     * failure icon and message. Any other value patches the visible row and copies the percent and
     * length into the offline record, which the PROGRESS case of a later bind reads back. Nothing
     * happens at all unless recyclerView is set, the video is in items and downloadStatusMap
     * exists.
     */
    public void setDownloading(int videoId, int progress,double storeLength) {
        int position = getPositionByVideoId(videoId);
        Log.d(TAG, "[download] setDownloading video id: " + videoId + " progress: " + progress + " pos: " + position);
        if (recyclerView != null && position != -1) {
            if (downloadStatusMap != null) {
                if (progress == -1) {
                    downloadStatusMap.put(videoId, DownloadUtils.DownloadStatus.FAILED);
                    notifyItemChanged(position);
                } else {
                    ViewHolder holder = (ViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
                    if (holder != null) {
                        Log.d(TAG, "[download] progress: " + progress);
                        holder.download.setImageResource(R.drawable.btn_download_episode_stop);
                        holder.downloadProgress.setProgress(progress);
                    }
                    downloadStatusMap.put(videoId, DownloadUtils.DownloadStatus.PROGRESS);
                    if (localDownloadListMap != null) {
                        NxbOfflinePlaybackInfo offlinePlaybackInfo = localDownloadListMap.get(Integer.toString(videoId));
                        if (offlinePlaybackInfo != null) {
                            offlinePlaybackInfo.setStoreLength(storeLength);
                            offlinePlaybackInfo.setStorePercent(progress);
                        }
                    }
                }

            }
        }
    }

    /**
     * Stores the record under its string id, marks it COMPLETED under the parsed int id, and
     * rebinds the row. Integer.parseInt throws NumberFormatException if the id is not numeric.
     */
    public void setDownloadComplete(NxbOfflinePlaybackInfo offlinePlaybackInfo) {
        if (localDownloadListMap != null) {
            localDownloadListMap.put(offlinePlaybackInfo.getVideoId(), offlinePlaybackInfo);
        }
        if (downloadStatusMap != null) {
            downloadStatusMap.put(Integer.parseInt(offlinePlaybackInfo.getVideoId()), DownloadUtils.DownloadStatus.COMPLETED);
        }
        notifyItemChanged(getPositionByVideoId(Integer.parseInt(offlinePlaybackInfo.getVideoId())));
    }

    /**
     * Scans items, skipping ads, and returns the index in items, with ads counted, or -1 when the
     * video is not there. For items [ad, video 10, video 11], id 11 gives 2. The index depends on
     * whether the free-only list is showing.
     */
    private int getPositionByVideoId(int videoId) {
        int pos = -1;
        for (int i = 0; i < items.size(); i++) {
            EpisodeItem item = items.get(i);
            if (!item.isAdvert()) {
                Episode episode = (Episode) item;
                if (episode.getVideoId() == videoId) {
                    pos = i;
                    break;
                }
            }
        }
        Log.d(TAG, "[download] pos: " + pos);
        return pos;
    }

    public void setLocalDownloadListMap(HashMap<String, NxbOfflinePlaybackInfo> localDownloadListMap) {
        this.localDownloadListMap = localDownloadListMap;
    }

    public void addToLocalDownloadListMap(NxbOfflinePlaybackInfo offlinePlaybackInfo) {
        if (localDownloadListMap != null) {
            localDownloadListMap.put(offlinePlaybackInfo.getVideoId(), offlinePlaybackInfo);
        }
    }

    public void removeFromLocalDownloadListMap(int videoId) {
        if (localDownloadListMap != null) {
            localDownloadListMap.remove(Integer.toString(videoId));
        }
    }

    /**
     * The first call keeps the passed map object itself; later calls copy its entries into the
     * stored map, so statuses that are absent from the new map stay as they were.
     */
    public void setDownloadStatusMap(HashMap<Integer, DownloadUtils.DownloadStatus> downloadStatusMap) {
        if (this.downloadStatusMap == null) {
            this.downloadStatusMap = downloadStatusMap;
        } else {
            this.downloadStatusMap.putAll(downloadStatusMap);
        }
        notifyDataSetChanged();
    }

    /**
     * Linear search by video id; returns null when the list is unset or nothing matches.
     */
    private Episode getDownloadInfo(Integer videoId) {
        if (downloadInfoEpisodeList != null) {
            for (Episode episode : downloadInfoEpisodeList) {
                if (episode.getVideoId().equals(videoId)) {
                    return episode;
                }
            }
        }
        return null;
    }

    public void setDownloadInfo(List<Episode> downloadInfo) {
        this.downloadInfoEpisodeList = downloadInfo;
        notifyDataSetChanged();
    }

    /**
     * Updates the expiry of an existing entry, or appends a new entry with status "enable" when
     * none matches; this only happens once setDownloadInfo has supplied a list.
     */
    public void updateEpisodeDownloadInfo(Integer videoId, Integer expiryTime) {
        if (downloadInfoEpisodeList != null) {
            boolean found = false;
            for (Episode episode : downloadInfoEpisodeList) {
                if (episode.getVideoId().equals(videoId)) {
                    episode.setExpiryTime(expiryTime);
                    found = true;
                    break;
                }
            }
            if (!found) {
                Episode episode = new Episode();
                episode.setVideoId(videoId);
                episode.setExpiryTime(expiryTime);
                episode.setEpisodeStatus("enable");
                downloadInfoEpisodeList.add(episode);
            }
            notifyItemChanged(getPositionByVideoId(videoId));
        }
    }

    /**
     * Clears expiry and status instead of removing the entry, so the null checks in
     * onBindViewHolder then skip both the expiry check and the availability check for it.
     */
    public void removeEpisodeDownloadInfo(int videoId) {
        if (downloadInfoEpisodeList != null) {
            for (Episode episode : downloadInfoEpisodeList) {
                if (episode.getVideoId().equals(videoId)) {
                    episode.setExpiryTime(null);
                    episode.setEpisodeStatus(null);
                    break;
                }
            }
            notifyItemChanged(getPositionByVideoId(videoId));
        }
    }

    /********************
     *
     *  Download - End
     *
     *******************/

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 2 gets the base adapter's ad holder; type 1 and any other value get an inflated
        // episode row.
        switch (viewType) {
            case 2: // ad view
                return getAdViewHolder(parent, viewType);
            case ITEM_VIEW_TYPE_EPISODE:
            default:
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_episode, parent, false);
                return new ViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The base class runs first and handles ad rows; the switch below only draws episode rows.
        super.onBindViewHolder(holder, position);
        switch (getItemViewType(position)) {
            case ITEM_VIEW_TYPE_EPISODE:
                // The click listeners in ViewHolder read this tag back to find the row's episode,
                // so it holds the position as of the last bind.
                holder.itemView.setTag(position);

                Episode episode = (Episode) items.get(position);
                ViewHolder viewHolder = (ViewHolder) holder;
                viewHolder.tvName.setText(episode.getEpisodeName());
                viewHolder.tvEpisodeNumber.setText(Utils.getEpisodeTitle(holder.itemView.getContext(), episode));
                try {
                    // If the duration cannot be formatted, the text is left empty instead of
                    // failing the bind.
                    viewHolder.duration.setText(Utils.getDuration(((Episode) items.get(position)).getDuration()));
                } catch (Exception e) {
                    e.printStackTrace();
                    viewHolder.duration.setText("");
                }

                // The bar width is history divided by duration: 600 seconds viewed of 1800 gives
                // 0.333 of the layout width.
                if (getHistoryDuration(episode.getEpisodeId()) != -1) {
                    viewHolder.statusBarBg.setVisibility(View.VISIBLE);
                    viewHolder.statusBarLayout.setVisibility(View.VISIBLE);

                    ConstraintSet constraintSet = new ConstraintSet();
                    constraintSet.clone(viewHolder.statusBarLayout);
                    Log.d("TAG", "status width: " + (float) (getHistoryDuration(episode.getEpisodeId()) / episode.getDuration()));
                    constraintSet.constrainPercentWidth(R.id.status_bar, (float) (getHistoryDuration(episode.getEpisodeId()) / episode.getDuration()));
                    constraintSet.applyTo(viewHolder.statusBarLayout);
                } else {
                    viewHolder.statusBarBg.setVisibility(View.GONE);
                    viewHolder.statusBarLayout.setVisibility(View.GONE);
                }

                // The name, number and now-playing label are marked only on the row whose episode
                // id equals the selection's.
                if (this.selected != null) {
                    viewHolder.tvName.setSelected(episode.getEpisodeId().equals(((Episode) this.selected).getEpisodeId()));
                    viewHolder.tvEpisodeNumber.setSelected(episode.getEpisodeId().equals(((Episode) this.selected).getEpisodeId()));
                    viewHolder.btnNowPlaying.setVisibility(episode.getEpisodeId().equals(((Episode) this.selected).getEpisodeId()) ? View.VISIBLE : View.GONE);
                }
                // The remaining period is shown only when it is positive, the formatted text is
                // not empty and the episode is free; otherwise both views turn INVISIBLE and keep
                // their space.
                if (episode.getRemainingPeriod() != null && episode.getRemainingPeriod() > 0) {
                    String remainingPeriodText = Utils.getRemainingPeriod(episode.getRemainingPeriod(), holder.itemView.getContext());
                    boolean isHideRemainingPeriod = false;

                    // ##1.1 if remainingPeriodText isEmpty
                    if (TextUtils.isEmpty(remainingPeriodText)) {
                        isHideRemainingPeriod = true;
                    }

                    // ##1.2 if isFree = false
                    if (!episode.isFree()) {
                        isHideRemainingPeriod = true;
                    }

                    viewHolder.tvTime.setVisibility(isHideRemainingPeriod ? View.INVISIBLE : View.VISIBLE);
                    viewHolder.ivIconTime.setVisibility(isHideRemainingPeriod ? View.INVISIBLE : View.VISIBLE);

                    if (!isHideRemainingPeriod) {
                        viewHolder.tvTime.setText(remainingPeriodText);
                    }
                } else {
                    viewHolder.tvTime.setVisibility(View.INVISIBLE);
                    viewHolder.ivIconTime.setVisibility(View.INVISIBLE);
                }


                // ##2. VIP badge only for logged-in users on non-free episodes
                boolean isHideVip = false;

                if (!NetworkRepository.getInstance().isLogin()
                        || (NetworkRepository.getInstance().isLogin() && episode.isFree())) {
                    isHideVip = true;
                }
                viewHolder.ivVip.setVisibility(isHideVip ? View.GONE : View.VISIBLE);
                // ##3. loadImg
                if (episode.getImages() != null && episode.getImages().size() > 0) {
                    // The default episode image is used while loading and again on error, and the
                    // result cross-fades in.
                    Glide.with(holder.itemView.getContext())
                            .load(Utils.getOriImagePath(episode.getImages(), "h"))
                            .apply(new RequestOptions()
                                    .placeholder(R.drawable.default_episode_image)
                                    .error(R.drawable.default_episode_image)
                                    .centerCrop()
                            )
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(viewHolder.ivPosterEpisode);
                } else {
                    viewHolder.ivPosterEpisode.setImageResource(R.drawable.default_episode_image);
                }

                /** Download - Start **/
                viewHolder.download.setImageResource(R.drawable.btn_download_episode);
                viewHolder.downloadProgress.setProgress(0);
                viewHolder.errorMsg.setText("");
                if (episode.getIsDownload()) {
                    viewHolder.download.setVisibility(View.VISIBLE);
                    // Needs localDownloadListMap to have been set before this bind.
                    NxbOfflinePlaybackInfo offlinePlaybackInfo = localDownloadListMap.get(episode.getVideoId().toString());
                    // A status is applied only when both an offline record and a status entry
                    // exist for the video; otherwise the reset defaults stay.
                    if (offlinePlaybackInfo != null && downloadStatusMap != null && downloadStatusMap.containsKey(episode.getVideoId())) {
                        DownloadUtils.DownloadStatus download = downloadStatusMap.get(episode.getVideoId());
                        switch (download) {
                            case NOT_STARTED:
                                viewHolder.download.setImageResource(R.drawable.btn_download_episode);
                                viewHolder.downloadProgress.setProgress(0);
                                break;
                            case FAILED:
                                viewHolder.download.setImageResource(R.drawable.btn_episode_expiration);
                                viewHolder.downloadProgress.setProgress(0);
                                viewHolder.errorMsg.setText(holder.itemView.getContext().getString(R.string.prompt_download_fail));
                                break;
                            case PENDING:
                                viewHolder.download.setImageResource(R.drawable.btn_download_episode_wait);
                                viewHolder.downloadProgress.setProgress(offlinePlaybackInfo.getStorePercent());
                                break;
                            case PROGRESS:
                                viewHolder.download.setImageResource(R.drawable.btn_download_episode_stop);
                                viewHolder.downloadProgress.setProgress(offlinePlaybackInfo.getStorePercent());
                                break;
                            case PAUSED:
                                viewHolder.download.setImageResource(R.drawable.btn_download_episode_paused);
                                viewHolder.downloadProgress.setProgress(offlinePlaybackInfo.getStorePercent());
                                break;
                            case COMPLETED:
                                // Counts as saved only if the file check passes and the current
                                // time is not earlier than the download time; otherwise the row
                                // shows the incomplete-file message.
                                if (!DownloadUtils.isDownloadedVideoComplete(holder.itemView.getContext(), offlinePlaybackInfo) || DownloadUtils.isCurrentTimeEarlierThanDownloadTime(offlinePlaybackInfo)) {
                                    viewHolder.download.setImageResource(R.drawable.btn_episode_expiration);
                                    viewHolder.downloadProgress.setProgress(0);
                                    viewHolder.errorMsg.setText(holder.itemView.getContext().getString(R.string.prompt_download_file_incomplete));
                                } else {
                                    viewHolder.download.setImageResource(R.drawable.btn_download_episode_saved);
                                    viewHolder.downloadProgress.setProgress(0);
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    // The expiry and availability checks run after the status and overwrite it;
                    // availability runs last, so its message wins when both fail.
                    // offlinePlaybackInfo may be null at this point.
                    Episode downloadInfo = getDownloadInfo(episode.getVideoId());
                    if (downloadInfo != null) {
                        if (downloadInfo.getExpiryTime() != null) {
                            long expiryTime = DownloadUtils.getExpiryTime(downloadInfo, offlinePlaybackInfo, viewHolder.itemView.getContext());
                            if (expiryTime < 0) {
                                viewHolder.download.setImageResource(R.drawable.btn_episode_expiration);
                                viewHolder.downloadProgress.setProgress(0);
                                viewHolder.errorMsg.setText(holder.itemView.getContext().getString(R.string.prompt_download_expired));
                            }
                        }
                        if (downloadInfo.getEpisodeStatus() != null) {
                            boolean isEnable = DownloadUtils.isEpisodeEnable(downloadInfo, viewHolder.itemView.getContext());
                            if (!isEnable) {
                                viewHolder.download.setImageResource(R.drawable.btn_episode_expiration);
                                viewHolder.downloadProgress.setProgress(0);
                                viewHolder.errorMsg.setText(holder.itemView.getContext().getString(R.string.prompt_download_unavailable));
                            }
                        }
                    }
                } else {
                    viewHolder.download.setVisibility(View.GONE);
                }
                /** Download - End **/
        }
    }

    @Override
    protected PublisherAdView getAdRequest(Context context, int adPosition) {
        // Builds a programme-page banner for this ad position, tagged with the programme, the
        // selected episode and the base class's path values.
        PublisherAdView adView = new AdBuilder().createBanner(context, AdBuilder.Type.PROG);
        adView.loadAd(new AdRequestBuilder()
                .setBannerNumber(adPosition)
                .setPageName(AdPage.prog)
                .setAdType(AdType.Banner)
                .setProgramme(programme)
                .setEpisode(((Episode) selected))
                .setMainCatPath(getMainCatPath())
                .setLibPath(getLibPath())
                .setAttr(getAttrPath())
                .setEd(getEdPath())
                .create());
        return adView;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Counts episodes only, with ads excluded, in the list currently shown.
     */
    public int getItemWithoutAdCount() {
        int count = 0;
        for (EpisodeItem item : items) {
            if (!item.isAdvert()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Ad entries map to 2 and everything else to ITEM_VIEW_TYPE_EPISODE; the two types must match
     * what onCreateViewHolder builds.
     */
    @Override
    public int getItemViewType(int position) {
        // 2 = ad view
        return items.get(position).isAdvert() ? 2 :
                ITEM_VIEW_TYPE_EPISODE;
    }

    /**
     * Not static, so its listeners read the adapter's current items, selection and listener at
     * click time.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.iv_poster_episode)
        ImageView ivPosterEpisode;
        @BindView(R.id.iv_vip)
        ImageView ivVip;
        @BindView(R.id.tv_name)
        TextView tvName;
        @BindView(R.id.tv_episode_number)
        TextView tvEpisodeNumber;
        @BindView(R.id.tv_time)
        TextView tvTime;
        @BindView(R.id.iv_icon_time)
        ImageView ivIconTime;
        @BindView(R.id.tv_duration)
        TextView duration;
        @BindView(R.id.btn_now_playing)
        TextView btnNowPlaying;
        @BindView(R.id.error_msg)
        TextView errorMsg;
        @BindView(R.id.status_bar_bg)
        ImageView statusBarBg;
        @BindView(R.id.status_bar_layout)
        ConstraintLayout statusBarLayout;
        @BindView(R.id.status_bar)
        ImageView statusBar;
        /** Download **/
        @BindView(R.id.download)
        View downloadLayout;
        @BindView(R.id.img_download)
        ImageView download;
        @BindView(R.id.img_download_progress)
        DonutProgress downloadProgress;

        ViewHolder(View view) {
            super(view);
            // The fields have to be bound before downloadLayout gets its listener below, because
            // they are null until then.
            ButterKnife.bind(this, view);
            // Clicks do nothing without a listener or a selection, or when the selected episode is
            // clicked. The resume position is the history, but 0 when none exists (-1) or when it
            // equals the duration: with a duration of 1800, a history of 1800 gives 0 and 900
            // gives 900.
            view.setOnClickListener(v -> {
                Episode episode = (Episode) items.get((int) v.getTag());
                if (listener != null && selected != null && episode != null && !episode.getEpisodeId().equals(((Episode) selected).getEpisodeId())) {
                    double historyDuration = getHistoryDuration(episode.getEpisodeId());
                    double duration = episode.getDuration();

                    if (historyDuration == duration) {
                        historyDuration = 0.0;
                    } else {
                        historyDuration = getHistoryDuration(episode.getEpisodeId());
                    }

                    if (historyDuration == -1.0) {
                        historyDuration = 0.0;
                    }

                    listener.onEpisodeClick(episode, historyDuration);
                }
            });

            /** Download **/
            downloadLayout.setOnClickListener(v -> {
                // Reads the tag of the row view, not of the clicked child, because only the row
                // carries the position tag.
                Episode episode = (Episode) items.get((int) view.getTag());
                if (episode != null) {
                    // A stored downloaded-episode record for this video, when one exists, is sent
                    // in place of the list entry.
                    Episode downloadedEpisode = DownloadUtils.getDownloadedEpisodeByVideoId(episode.getVideoId(), v.getContext());
                    if (listener != null) {
                        if (downloadedEpisode != null) {
                            listener.onDownloadClick(downloadedEpisode);
                        } else {
                            listener.onDownloadClick(episode);
                        }
                    }
                }
            });
        }
    }
}
