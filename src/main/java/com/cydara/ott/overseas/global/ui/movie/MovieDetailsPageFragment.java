/*
 * Shows a programme's name, rating and episode count over the player screen, with an ad banner
 * below. newInstance packs the programme and four path strings into the arguments. onViewCreated
 * reads the programme back to fill the text, and onBasicDetailsBannerShow reads all five to build
 * the ad request. The banner and close button fields are set only once a view exists, so the
 * public methods the player screen calls check them for null first. Destroying the view tells the
 * PlayerActivity host.
 */
package com.cydara.ott.overseas.global.ui.movie;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.cydara.go.bean.Programme;
import com.cydara.ott.overseas.global.R;
import com.cydara.ott.overseas.global.ads.AdBuilder;
import com.cydara.ott.overseas.global.ads.AdRequestBuilder;
import com.cydara.ott.overseas.global.enums.AdPage;
import com.cydara.ott.overseas.global.enums.AdType;
import com.cydara.ott.overseas.global.ui.player.PlayerActivity;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

/**
 * A programme's details over the player screen: its name, rating and episode count,
 * with a banner below; closing it tells the player screen.
 */
public class MovieDetailsPageFragment extends Fragment {

    /**
     * Argument keys shared by newInstance, onViewCreated and onBasicDetailsBannerShow, so a
     * renamed key must change in all three.
     */
    private static final String PROGRAMME = "programme";
    private static final String MAIN_CAT_PATH = "main_cat_path";
    private static final String LIB_PATH = "lib_path";
    private static final String ATTR_PATH = "attr_path";
    private static final String ED_PATH = "ed_path";

    private FrameLayout banner;
    private View closeButton;

    public static MovieDetailsPageFragment newInstance(Programme programme, boolean showBanner, String mainCatPath,
                                                       String libPath, String attrPath, String edPath) {
        Bundle args = new Bundle();
        args.putSerializable(PROGRAMME, programme);
        args.putString(MAIN_CAT_PATH, mainCatPath);
        args.putString(LIB_PATH, libPath);
        args.putString(ATTR_PATH, attrPath);
        args.putString(ED_PATH, edPath);
        MovieDetailsPageFragment fragment = new MovieDetailsPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_movie_details, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Programme programme = (Programme) requireArguments().getSerializable(PROGRAMME);
        ((TextView) view.findViewById(R.id.details_name)).setText(programme.getProgrammeName());
        ((TextView) view.findViewById(R.id.details_info)).setText(programme.getRating() + "\n"
                + getString(R.string.program_all_episode_mulitple, programme.getNoOfEpisode()));
        banner = view.findViewById(R.id.details_banner);
        closeButton = view.findViewById(R.id.details_close);
        // Pops the back stack of the manager that holds this page, which closes the page itself,
        // unlike popBackStack below, which uses the child manager.
        closeButton.setOnClickListener(v -> requireFragmentManager().popBackStack());
        // Requests the banner right away, because the banner field was set just above.
        onBasicDetailsBannerShow();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that onBasicDetailsBannerShow and onBasicDetailsBannerRemove do nothing
        // between view teardown and the next onViewCreated.
        banner = null;
        ((PlayerActivity) requireActivity()).onMovieDetailsPageClosed();
    }

    public void onBasicDetailsBannerShow() {
        // Only an empty container gets an ad, so repeated show calls never stack banners.
        // onBasicDetailsBannerRemove empties the container, so the next show loads a fresh ad.
        if (banner != null && banner.getChildCount() == 0) {
            Bundle args = requireArguments();
            PublisherAdView adView = new AdBuilder().createBanner(requireContext(), AdBuilder.Type.PROG_INFO);
            banner.addView(adView);
            // The request is banner number 1 on the programme page, tagged with the programme and
            // the four path strings from the arguments; a path is null if newInstance was given
            // null.
            adView.loadAd(new AdRequestBuilder().setBannerNumber(1).setPageName(AdPage.prog).setAdType(AdType.Banner)
                    .setProgramme((Programme) args.getSerializable(PROGRAMME))
                    .setMainCatPath(args.getString(MAIN_CAT_PATH)).setLibPath(args.getString(LIB_PATH))
                    .setAttr(args.getString(ATTR_PATH)).setEd(args.getString(ED_PATH)).create());
        }
    }

    public void onBasicDetailsBannerRemove() {
        if (banner != null) {
            banner.removeAllViews();
        }
    }

    /** Closes a page opened inside this one; false when there is none. */
    public boolean popBackStack() {
        // isAdded is checked first because getChildFragmentManager throws when the fragment is not
        // attached. popBackStackImmediate pops synchronously and reports whether anything was
        // popped.
        return isAdded() && getChildFragmentManager().popBackStackImmediate();
    }

    public void handleCloseButton(boolean toShow) {
        if (closeButton != null) {
            // GONE rather than INVISIBLE, so the hidden button takes no layout space.
            closeButton.setVisibility(toShow ? View.VISIBLE : View.GONE);
        }
    }
}
