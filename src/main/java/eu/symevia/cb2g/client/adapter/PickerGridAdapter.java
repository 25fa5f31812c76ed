/*
 * Reuses the node grid binding for a picker layout that adds an overlay container on each cell.
 * newView fills a subclass ViewHolder that also holds the overlay, so the parent's cast in
 * bindView still succeeds. bindView runs the parent binding first, then dims file cells through
 * the overlay and hides the details button.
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

public class PickerGridAdapter extends NodesGridAdapter {

    public PickerGridAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View container = LayoutInflater.from(context).inflate(R.layout.grid_item_picker, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.iconView = container.findViewById(R.id.image_icon);
        holder.imageView = container.findViewById(R.id.image_thumbnail);
        holder.nameView = container.findViewById(R.id.view_name);
        holder.detailsView = container.findViewById(R.id.image_details);
        holder.overlayView = container.findViewById(R.id.container_overlay);
        container.setTag(holder);
        return container;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The parent bind must run first: it makes the details button visible and sets its click
        // listener, which the lines below then override visually.
        super.bindView(view, context, cursor);

        final ViewHolder holder = (ViewHolder) view.getTag();

        String type = cursor.getString(1); // node type
        // Files get a 0.8 alpha overlay and every other type none; alpha is set in both branches
        // because a recycled cell keeps the previous row's value.
        if (SdsUtils.equals(type, "file")) {
            holder.overlayView.setAlpha(0.8f);
        } else {
            holder.overlayView.setAlpha(0f);
        }

        // INVISIBLE rather than GONE keeps the button's space in the layout, so cell contents do
        // not shift.
        holder.detailsView.setVisibility(View.INVISIBLE);
    }

    protected static class ViewHolder extends NodesGridAdapter.ViewHolder {
        FrameLayout overlayView;
    }

}
