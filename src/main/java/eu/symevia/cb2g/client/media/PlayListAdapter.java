/*
 * Binds playlist items to rows that show a name and, for the node now playing, a play icon; a
 * click on another row starts PlayerService with ACTION_PLAY and a NODE_ID extra. Every ViewHolder
 * made for an inflated row is kept in holders, so setPlayedNode can move the icon on existing rows
 * before asking the list to rebind. The selected flag lets only one play request out until the
 * played node changes or the played row is bound again.
 */
package eu.symevia.cb2g.client.media;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import eu.symevia.cb2g.client.R;

import java.util.ArrayList;

class PlayListAdapter extends ArrayAdapter<PlayListItem> {
    private Context mContext;
    private long playedNode;
    private boolean selected = false;
    /**
     * Holder whose row last got the play icon; setPlayedNode clears its icon when the icon moves.
     */
    private ViewHolder checkedHolder;
    private ArrayList<ViewHolder> holders;
    private static class ViewHolder {
        ImageView playView;
        TextView nameView;
        long nodeId;
    }

    PlayListAdapter(Context context, int resource, ArrayList<PlayListItem> playList, long playedNode) {
        super(context, resource, playList);
        this.playedNode = playedNode;
        this.mContext = context;
        Log.d("PlayListAdapter", "played Node " + playedNode);
        holders = new ArrayList<>();
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        // This fresh holder is used only when a row is inflated; a recycled row brings back its
        // own holder from the tag.
        ViewHolder holder = new ViewHolder();
        View v = convertView;

        if (v == null) {
            //row doesn't exist
            LayoutInflater vi  = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.list_item_player, null);

            holder.nameView = v.findViewById(R.id.view_name);
            holder.playView = v.findViewById(R.id.image_playing);

            v.setTag(holder);
            holders.add(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        final PlayListItem playListItem = getItem(position);
        // Binding the played row resets selected, so a click is allowed again after the list is
        // redrawn.
        if(playListItem.getNodeId() == playedNode) {
            selected = false;
            holder.playView.setImageResource(R.drawable.ic_play_arrow_white_24dp);
            checkedHolder = holder;
        }else{
            // Resource 0 clears the image, so a recycled row drops an old play icon.
            holder.playView.setImageResource(0);
        }

        holder.nameView.setText(playListItem.getName());

        holder.nodeId = playListItem.getNodeId();

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // playedNode is read at click time, so a click on a row that has since become the
                // played one does nothing.
                if(playListItem.getNodeId() != playedNode) {
                    itemSelected(playListItem);
                }
            }
        });
        return v;
    }

    private void itemSelected(PlayListItem playListItem) {

        if(!selected) {
            selected = true;
            Intent intent = new Intent(getContext(), PlayerService.class);
            intent.setAction(PlayerService.ACTION_PLAY);
            intent.putExtra("NODE_ID", playListItem.getNodeId());
            mContext.startService(intent);
            Log.d("PlayListAdapter", "selected " + playListItem.getName() + ", node " + playListItem.getNodeId());
        }

    }

    void setPlayedNode(long nodeId){

        // Setting the same node again does nothing. If no kept holder has the node, only
        // playedNode changes, and notifyDataSetChanged lets getView mark the row when it is bound.
        if(playedNode != nodeId){
            playedNode = nodeId;

            for(int i=0;i<holders.size();i++){
                ViewHolder holder = holders.get(i);

                if(holder.nodeId == nodeId){

                    holder.playView.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                    if(checkedHolder != null){
                        checkedHolder.playView.setImageResource(0);
                    }
                    checkedHolder = holder;
                    selected = false;
                    Log.d("PlayListAdapter", "set played node " + nodeId);
                    break;
                }
            }

            notifyDataSetChanged();
        }
    }
}
