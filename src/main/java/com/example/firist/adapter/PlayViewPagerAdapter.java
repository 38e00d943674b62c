package com.example.firist.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.example.firist.fragment.EpisodeFragment;
import com.example.firist.fragment.SourceFragment;
import com.example.firist.model.Episode;
import com.example.firist.model.Source;

import java.util.List;

/**
 * Adapter for ViewPager2 with episode and source fragments
 */
public class PlayViewPagerAdapter extends FragmentStateAdapter {

    /**
     * Must match the cases in createFragment: 0 is episodes, 1 is sources.
     */
    private static final int TAB_COUNT = 2;

    private EpisodeAdapter.OnEpisodeClickListener mEpisodeClickListener;
    private SourceAdapter.OnSourceClickListener mSourceClickListener;
    
    private List<Episode> mEpisodes;
    private List<Source> mSources;
    private int mCurrentEpisode;
    private int mCurrentSource;
    // The tabs' fragments once created; the setters below pass new values on to them.
    private EpisodeFragment mEpisodeFragment;
    private SourceFragment mSourceFragment;
    
    public PlayViewPagerAdapter(FragmentActivity fragmentActivity, 
                              List<Episode> episodes,
                              List<Source> sources,
                              int currentEpisode,
                              int currentSource) {
        // The tab fragments are hosted by this activity.
        super(fragmentActivity);
        mEpisodes = episodes;
        mSources = sources;
        mCurrentEpisode = currentEpisode;
        mCurrentSource = currentSource;
    }

    public void setOnEpisodeClickListener(EpisodeAdapter.OnEpisodeClickListener listener) {
        this.mEpisodeClickListener = listener;
    }

    public void setOnSourceClickListener(SourceAdapter.OnSourceClickListener listener) {
        this.mSourceClickListener = listener;
    }

    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0: // Episode tab
                // The lists and current values are read when a tab's fragment is created; later
                // changes reach it through the setters below.
                EpisodeFragment episodeFragment = EpisodeFragment.newInstance(mEpisodes, mCurrentEpisode);
                mEpisodeFragment = episodeFragment;
                // Listeners must be set before the fragment is created. The listener setters only
                // store the field and do not reach fragments that already exist.
                if (mEpisodeClickListener != null) {
                    episodeFragment.setOnEpisodeClickListener(mEpisodeClickListener);
                }
                return episodeFragment;
                
            case 1: // Source tab
                SourceFragment sourceFragment = SourceFragment.newInstance(mSources, mCurrentSource);
                mSourceFragment = sourceFragment;
                if (mSourceClickListener != null) {
                    sourceFragment.setOnSourceClickListener(mSourceClickListener);
                }
                return sourceFragment;
                
            default: // Default to episode tab
                // Not reached while TAB_COUNT is 2. This fallback gets no click listener.
                return EpisodeFragment.newInstance(mEpisodes, mCurrentEpisode);
        }
    }

    @Override
    public int getItemCount() {
        return TAB_COUNT;
    }

    /**
     * Set new episode data
     * @param episodes New episode data list
     */
    public void setEpisodes(List<Episode> episodes) {
        mEpisodes = episodes;
        if (mEpisodeFragment != null) {
            mEpisodeFragment.setEpisodes(episodes);
        }
        notifyDataSetChanged();
    }
    
    /**
     * Set new source data
     * @param sources New source data list
     */
    public void setSources(List<Source> sources) {
        mSources = sources;
        if (mSourceFragment != null) {
            mSourceFragment.setSources(sources);
        }
        notifyDataSetChanged();
    }
    
    /**
     * Update current episode
     * @param currentEpisode Current episode number
     */
    public void setCurrentEpisode(int currentEpisode) {
        // This is an episode number, matched against Episode.getNumber, not a list position.
        mCurrentEpisode = currentEpisode;
        if (mEpisodeFragment != null) {
            mEpisodeFragment.setCurrentEpisode(currentEpisode);
        }
        notifyDataSetChanged();
    }
    
    /**
     * Update current source
     * @param sourceId Current source ID
     */
    public void setCurrentSource(int sourceId) {
        // This is a source ID, matched against Source.getId, not a list position.
        mCurrentSource = sourceId;
        if (mSourceFragment != null) {
            mSourceFragment.setCurrentSource(sourceId);
        }
        notifyDataSetChanged();
    }
}
