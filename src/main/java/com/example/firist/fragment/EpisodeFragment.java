/*
 * Shows a list of episodes as a five-column grid and forwards taps to a listener set by the host.
 * The factory packs a copy of the episode list and the current index into the arguments Bundle,
 * onCreate reads them back, and onCreateView builds the adapter from those fields. The two setters
 * update the fields and, once the view exists, push the change into the adapter; calls made after
 * onCreate but before onCreateView only change the fields, which the adapter picks up when it is
 * built.
 */
package com.example.firist.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.firist.R;
import com.example.firist.adapter.EpisodeAdapter;
import com.example.firist.model.Episode;

import java.util.ArrayList;
import java.util.List;

public class EpisodeFragment extends Fragment {

    private static final String ARG_EPISODES = "episodes";
    private static final String ARG_CURRENT_EPISODE = "current_episode";

    private RecyclerView mRecyclerView;
    private EpisodeAdapter mAdapter;
    private List<Episode> mEpisodes;
    private int mCurrentEpisode;
    private EpisodeAdapter.OnEpisodeClickListener mListener;

    /**
     * Fragments are recreated through this no-argument constructor, so all starting state has to
     * come from the arguments that newInstance sets.
     */
    public EpisodeFragment() {
    }

    /**
     * The list is copied into an ArrayList because putParcelableArrayList takes one; keeping it in
     * the arguments lets the recreated fragment rebuild the same grid.
     */
    public static EpisodeFragment newInstance(List<Episode> episodes, int currentEpisode) {
        EpisodeFragment fragment = new EpisodeFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_EPISODES, new ArrayList<>(episodes));
        args.putInt(ARG_CURRENT_EPISODE, currentEpisode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The adapter receives a lambda that reads this field at click time, so the listener can be
     * set or replaced before or after the view is created.
     */
    public void setOnEpisodeClickListener(EpisodeAdapter.OnEpisodeClickListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built with the bare constructor; the list then
        // stays null and the current index 0.
        if (getArguments() != null) {
            mEpisodes = getArguments().getParcelableArrayList(ARG_EPISODES);
            mCurrentEpisode = getArguments().getInt(ARG_CURRENT_EPISODE);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_episode, container, false);
        
        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 5));

        // The list is passed as stored, so it is null here if no arguments or setter supplied one.
        mAdapter = new EpisodeAdapter(mEpisodes, mCurrentEpisode, episode -> {
            if (mListener != null) {
                mListener.onEpisodeClick(episode);
            }
        });
        mRecyclerView.setAdapter(mAdapter);

        return view;
    }

    /**
     * The list is kept as given, not copied, so a later onCreateView also uses it.
     */
    public void setEpisodes(List<Episode> episodes) {
        this.mEpisodes = episodes;
        if (mAdapter != null) {
            mAdapter.setEpisodes(episodes);
        }
    }

    public void setCurrentEpisode(int currentEpisode) {
        this.mCurrentEpisode = currentEpisode;
        if (mAdapter != null) {
            mAdapter.setCurrentEpisode(currentEpisode);
        }
    }
}
