/*
 * Binds each cursor row to a grid cell that shows either a fetched thumbnail or a type icon, the
 * node name with its extension, and a details button. newView inflates the cell and stores its
 * child views in a ViewHolder tag, which bindView reads back when a recycled cell is reused.
 * Clicking the details button passes the row's id to the listener set through
 * setOnActionClickedListener. That field is read at click time, so a listener set after binding
 * still applies. The per-part update methods are protected so subclasses can reuse or override
 * them.
 */
package eu.symevia.cb2g.client.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import eu.symevia.cb2g.client.BrandingUtils;
import eu.symevia.cb2g.client.R;
import eu.symevia.cb2g.client.SdsConstants;
import eu.symevia.cb2g.client.media.ThumbnailFetcher;
import eu.symevia.cb2g.client.util.DbUtils;

public class NodesGridAdapter extends CursorAdapter implements ActionCursorAdapter {

    private final ThumbnailFetcher mThumbnailFetcher;
    private OnActionClickedListener mOnActionClickedListener;
    private int mColumnCount;

    public NodesGridAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
        mThumbnailFetcher = new ThumbnailFetcher(context);
    }

    public int getColumnCount() {
        return mColumnCount;
    }

    public void setColumnCount(int columnCount) {
        mColumnCount = columnCount;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View container = LayoutInflater.from(context).inflate(R.layout.grid_item_node, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.iconView = container.findViewById(R.id.image_icon);
        holder.imageView = container.findViewById(R.id.image_thumbnail);
        holder.nameView = container.findViewById(R.id.view_name);
        holder.detailsView = container.findViewById(R.id.image_details);
        container.setTag(holder);
        return container;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        // Columns are read by fixed index, so the cursor's projection must keep this order: 0 id,
        // 1 type, 2 name, 3 extension, 22 campaign flag, 23 thumbnail state.
        final long id = cursor.getLong(0);
        String type = cursor.getString(1);
        String name = cursor.getString(2);
        String extension = cursor.getString(3);
        // A null extension leaves the name bare; name "report" with extension "pdf" shows as
        // "report.pdf".
        if (extension != null) {
            name = name + "." + extension;
        }
        // Any positive value counts as a campaign.
        boolean isCampaign = cursor.getInt(22) > 0; // campaign state
        int thumbnailState = cursor.getInt(23);

        updateTypeView(holder.iconView, holder.imageView, id, type, extension, isCampaign, thumbnailState);
        updateNameView(holder.nameView, name);
        updateDetailsView(holder.detailsView, true);
        // A new click listener is set on every bind so that a recycled cell reports the id of the
        // row it now shows, not the row it was first bound to.
        holder.detailsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnActionClickedListener != null) {
                    mOnActionClickedListener.onAction(id);
                }
            }
        });
    }

    @Override
    public void setOnActionClickedListener(OnActionClickedListener listener) {
        mOnActionClickedListener = listener;
    }

    /**
     * Picks an icon and tint from the node type, then chooses between the thumbnail view and the
     * icon view from the thumbnail state.
     */
    protected void updateTypeView(ImageView iconView, ImageView imageView, long id, String type, String extension, boolean isCampaign, int thumbnailState) {
        int iconDrawableId;
        int iconColorId;
        // Rooms and folders share the folder icon, with a campaign variant; files take icon and
        // tint from their extension; any other type gets the error icon. The type must not be
        // null, since switching on a null string throws.
        switch (type) {
            case "room": // fall through
            case "folder":
                iconDrawableId = isCampaign ? R.drawable.ic_folder_campaign_black_24px : R.drawable.ic_folder_black_24dp;
                iconColorId = R.color.icon_color_primary;
                break;
            case "file":
                iconDrawableId = BrandingUtils.getFileDrawableId(extension);
                iconColorId = BrandingUtils.getFileColorId(extension);
                break;
            default:
                iconDrawableId = R.drawable.ic_error_black_24dp;
                iconColorId = R.color.icon_color_primary;
                break;
        }

        // Both visibilities are set in every branch because a recycled cell may still show the
        // other view from its previous row.
        if (thumbnailState == SdsConstants.ThumbnailStatus.HAS_THUMBNAIL) {
            iconView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            mThumbnailFetcher.fetchThumbnail(id, imageView);
        } else {
            // The corrupt-photo icon is used only for a corrupted thumbnail whose extension is
            // found, by substring match, in the selection string built from the supported image
            // extensions; it still takes the tint chosen for the type.
            if (thumbnailState == SdsConstants.ThumbnailStatus.CORRUPTED_IMAGE && extension != null
                    && DbUtils.toSelectionString(SdsConstants.SupportedFileExtensions.IMAGE).contains(extension)) {
                imageView.setVisibility(View.GONE);
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageResource(R.drawable.ic_photo_corrupt_black_24dp);
                iconView.setColorFilter(ContextCompat.getColor(mContext, iconColorId));
            } else {
                imageView.setVisibility(View.GONE);
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageResource(iconDrawableId);
                iconView.setColorFilter(ContextCompat.getColor(mContext, iconColorId));
            }
        }
    }

    protected void updateNameView(TextView nameView, String name) {
        nameView.setText(name);
    }

    protected void updateDetailsView(ImageView detailsView, boolean visible) {
        detailsView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Holds a cell's child views in its tag so binding avoids repeated view lookups.
     */
    protected static class ViewHolder {
        ImageView iconView;
        ImageView imageView;
        TextView nameView;
        ImageView detailsView;
    }

}
