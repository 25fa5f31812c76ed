/*
 * Reuses the node list binding for a picker layout whose rows carry an overlay container. newView
 * fills a subclass ViewHolder that also holds the overlay, and the parent's bindView still works
 * because it casts the tag to the base holder this class extends. bindView runs the parent binding
 * first, then dims file rows through the overlay and hides the details button.
 */
package eu.symevia.cb2g.client.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import eu.symevia.cb2g.client.R;
import eu.symevia.cb2g.client.SdsUtils;

public class PickerListAdapter extends NodesListAdapter {

    public PickerListAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View container = LayoutInflater.from(context).inflate(R.layout.list_item_picker, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.typeView = container.findViewById(R.id.image_icon);
        holder.nameView = container.findViewById(R.id.view_name);
        holder.downloadStatusView = container.findViewById(R.id.image_download_status);
        holder.uploadShareView = container.findViewById(R.id.image_upload_share);
        holder.downloadShareView = container.findViewById(R.id.image_download_share);
        holder.informationView = container.findViewById(R.id.view_information);
        holder.detailsView = container.findViewById(R.id.image_details);
        holder.overlayView = container.findViewById(R.id.container_overlay);
        container.setTag(holder);
        return container;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The parent bind must run first: it shows the details button and sets every other part of
        // the row, and the steps below then adjust the overlay and the button.
        super.bindView(view, context, cursor);

        final ViewHolder holder = (ViewHolder) view.getTag();

        String type = cursor.getString(1); // node type
        // Files get a 0.8 alpha overlay and every other type none; both branches set alpha because
        // a recycled row keeps the previous value.
        if (SdsUtils.equals(type, "file")) {
            holder.overlayView.setAlpha(0.8f);
        } else {
            holder.overlayView.setAlpha(0f);
        }

        // INVISIBLE rather than GONE keeps the button's space, so row contents do not shift.
        holder.detailsView.setVisibility(View.INVISIBLE);
    }

    /**
     * Only this class creates and reads the overlay field; the parent sees the same object through
     * its own holder type, which this one extends.
     */
    private static class ViewHolder extends NodesListAdapter.ViewHolder {
        FrameLayout overlayView;
    }

}
