/*
 * Fills each bound field of SearchFragment from the given view by id. findRequiredView fails at
 * once if an id is missing from the layout, and the typed variant also checks the view's class.
 * unbind sets every field and the target to null, so the views can be released, and a second call
 * throws.
 */
package com.cydara.ott.overseas.global.ui.search;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import co.lujun.androidtagview.TagContainerLayout;

import com.cydara.ott.overseas.global.R;

public class SearchFragment_ViewBinding implements Unbinder {
  private SearchFragment target;

  public SearchFragment_ViewBinding(SearchFragment target, View source) {
    this.target = target;

    // rootView and the containers are plain Views, so no class check is needed; the rest are
    // checked against their declared types.
    target.rootView = Utils.findRequiredView(source, R.id.view_root, "field 'rootView'");
    target.searchView = Utils.findRequiredViewAsType(source, R.id.search, "field 'searchView'", SearchView.class);
    target.lastKeywordsContainer = Utils.findRequiredView(source, R.id.lastKeywordsContainer, "field 'lastKeywordsContainer'");
    target.topKeywordsContainer = Utils.findRequiredView(source, R.id.topKeywordsContainer, "field 'topKeywordsContainer'");
    target.audioContainer = Utils.findRequiredView(source, R.id.audioContainer, "field 'audioContainer'");
    target.subtitleContainer = Utils.findRequiredView(source, R.id.subtitleContainer, "field 'subtitleContainer'");
    target.lastKeywords = Utils.findRequiredViewAsType(source, R.id.lastKeywords, "field 'lastKeywords'", TagContainerLayout.class);
    target.topKeywords = Utils.findRequiredViewAsType(source, R.id.topKeywords, "field 'topKeywords'", TagContainerLayout.class);
    target.audioKeywords = Utils.findRequiredViewAsType(source, R.id.audioKeywords, "field 'audioKeywords'", TagContainerLayout.class);
    target.subtitleKeywords = Utils.findRequiredViewAsType(source, R.id.subtitleKeywords, "field 'subtitleKeywords'", TagContainerLayout.class);
    target.trashImageView = Utils.findRequiredViewAsType(source, R.id.iv_trash, "field 'trashImageView'", ImageView.class);
    target.tvSearchCancel = Utils.findRequiredViewAsType(source, R.id.search_cancel, "field 'tvSearchCancel'", TextView.class);
  }

  @Override
  public void unbind() {
    SearchFragment target = this.target;
    // The target is cleared first, so a repeated unbind is reported instead of silently nulling
    // fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;
    target.searchView = null;
    target.lastKeywordsContainer = null;
    target.topKeywordsContainer = null;
    target.audioContainer = null;
    target.subtitleContainer = null;
    target.lastKeywords = null;
    target.topKeywords = null;
    target.audioKeywords = null;
    target.subtitleKeywords = null;
    target.trashImageView = null;
    target.tvSearchCancel = null;
  }
}
