/*
 * Shows a vertical list of sources and forwards taps to a listener set by the host. The factory
 * stores a copy of the source list and the selected index in the arguments Bundle, onCreate
 * restores them into fields, and onCreateView builds the adapter from those fields. The setters
 * update the fields and, only after the view has built the adapter, forward the change to it;
 * before that the new values are simply used when the adapter is created.
 */
package com.example.firist.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.firist.R;
import com.example.firist.adapter.SourceAdapter;
import com.example.firist.model.Source;

import java.util.ArrayList;
import java.util.List;

public class SourceFragment extends Fragment {

    private static final String ARG_SOURCES = "sources";
    private static final String ARG_CURRENT_SOURCE = "current_source";

    private RecyclerView mRecyclerView;
    private SourceAdapter mAdapter;
    private List<Source> mSources;
    private int mCurrentSource;
    private SourceAdapter.OnSourceClickListener mListener;

    /**
     * Required for framework recreation; newInstance is how the data gets into a new instance.
     */
    public SourceFragment() {
    }

    /**
     * Copies into an ArrayList, the type putParcelableArrayList needs, so the list survives the
     * fragment being recreated.
     */
    public static SourceFragment newInstance(List<Source> sources, int currentSource) {
        SourceFragment fragment = new SourceFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_SOURCES, new ArrayList<>(sources));
        args.putInt(ARG_CURRENT_SOURCE, currentSource);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stored rather than handed to the adapter, because the adapter's lambda looks this field up
     * on each click.
     */
    public void setOnSourceClickListener(SourceAdapter.OnSourceClickListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the source list remains null and the selected index 0.
        if (getArguments() != null) {
            mSources = getArguments().getParcelableArrayList(ARG_SOURCES);
            mCurrentSource = getArguments().getInt(ARG_CURRENT_SOURCE);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_source, container, false);
        
        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Passes the current fields, possibly still null if nothing supplied a list.
        mAdapter = new SourceAdapter(mSources, mCurrentSource, source -> {
            if (mListener != null) {
                mListener.onSourceClick(source);
            }
        });
        mRecyclerView.setAdapter(mAdapter);

        return view;
    }

    /**
     * When called before onCreateView only the field changes; the adapter built later reads it.
     */
    public void setSources(List<Source> sources) {
        this.mSources = sources;
        if (mAdapter != null) {
            mAdapter.setSources(sources);
        }
    }

    public void setCurrentSource(int currentSource) {
        this.mCurrentSource = currentSource;
        if (mAdapter != null) {
            mAdapter.setCurrentSource(currentSource);
        }
    }
}
