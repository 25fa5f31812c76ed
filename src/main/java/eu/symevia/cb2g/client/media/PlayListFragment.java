/*
 * Shows the playlist in a ListView through a PlayListAdapter and marks the node that is playing.
 * updateList stores the list and node, which are applied at once if the view exists and otherwise
 * when onCreateView runs.
 */
package eu.symevia.cb2g.client.media;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import eu.symevia.cb2g.client.R;

import java.util.ArrayList;

public class PlayListFragment  extends Fragment {
        public final static String TAG = "PlayListFragment";

        private ListView mListView;

        /**
         * Zero means no node is known; updateList and setPlayingNode ignore values of zero or
         * below.
         */
        private long playedNode = 0;
        private ArrayList<PlayListItem> playList;
        private PlayListAdapter mAdapter;
        private Context mContext;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState){
            super.onCreate(savedInstanceState);

            mContext = getContext();
        }

        @Override
        public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_playlist, container, false);
            mListView = view.findViewById(R.id.list);
            setPlayList();
            // Adapters are built from playedNode, so right after setPlayList has built one this
            // call finds the node already set and changes nothing.
            setPlayingNode();
            return view;
        }

        public void updateList(ArrayList<PlayListItem> playList, long playedNode){
            // The node is stored before the list is applied, so an adapter rebuilt just below
            // starts from the new node. A null or empty playList keeps the current list.
            if(playedNode > 0){
                this.playedNode = playedNode;
                setPlayingNode();
            }
            if(playList != null && playList.size() > 0) {
                this.playList = playList;
                setPlayList();
            }
        }

        private void setPlayList(){
            Log.d("adapter", "setPlayList");
            if(mListView != null && playList != null && playList.size() > 0) {
                if(mAdapter != null){
                    mAdapter.clear();
                }
                // A new adapter is built each time, starting from the current playedNode. It gets
                // a copy, so clearing the old adapter never empties the playlist itself.
                mAdapter = new PlayListAdapter(mContext, R.layout.list_item_player, new ArrayList<>(playList), playedNode);
                Log.d("adapter", "playlist size " + playList.size());
                mListView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
                mListView.invalidate();
            }
        }

        private void setPlayingNode(){
            if(playedNode > 0 && mAdapter != null){
                mAdapter.setPlayedNode(playedNode);
            }
        }
    }
