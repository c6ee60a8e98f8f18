/*
 * Reads the download library's entries once in onCreate and hands that list to an inline adapter.
 * Downloads that start or finish while the screen is open stay out of it until the activity is
 * created again. DownloadUtils turns each entry into the programme and episode that PlayerActivity
 * needs.
 */
package com.cydara.ott.overseas.global.ui.downloadlist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydara.nexdownload.client.DownloadManager;
import com.cydara.nexdownload.info.NxbOfflinePlaybackInfo;
import com.cydara.ott.overseas.global.BaseActivity;
import com.cydara.ott.overseas.global.R;
import com.cydara.ott.overseas.global.download.DownloadUtils;
import com.cydara.ott.overseas.global.ui.player.PlayerActivity;

import java.util.List;

/**
 * The downloaded episodes, with how much of each is stored; a tapped one opens in the player
 * screen, which plays a complete download from the device.
 */
public class DownloadListActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_download_list;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<NxbOfflinePlaybackInfo> downloads = DownloadManager.getInstance().getDownloadList(this);
        // The empty label shows only for a list with no entries; the RecyclerView stays in place
        // with no rows.
        findViewById(R.id.download_list_empty).setVisibility(downloads.isEmpty() ? View.VISIBLE : View.GONE);
        RecyclerView list = findViewById(R.id.rv_downloads);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // Uses the platform's single-text row layout, so itemView is itself a TextView,
                // which the cast in onBindViewHolder relies on.
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_1, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                NxbOfflinePlaybackInfo info = downloads.get(position);
                // Converted at bind time, so the click lambda captures this row's programme and
                // episode rather than looking them up on tap.
                DownloadUtils.DownloadData data = DownloadUtils.getDataFromNxbOfflinePlaybackInfo(info);
                ((TextView) holder.itemView).setText(getString(R.string.download_list_percent, info.getTitle(),
                        info.getStorePercent()));
                // Each bind sets a new listener, so a recycled row opens the entry it now shows,
                // not the one it showed before.
                holder.itemView.setOnClickListener(v ->
                        PlayerActivity.start(DownloadListActivity.this, data.programme, data.episode));
            }

            @Override
            public int getItemCount() {
                return downloads.size();
            }
        });
    }
}
