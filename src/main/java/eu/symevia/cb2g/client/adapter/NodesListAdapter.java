/*
 * Binds each cursor row to a list row showing a type icon or thumbnail, the name with extension, a
 * download status marker, upload and download share markers, a size-and-date line, and a details
 * button. The constructor sets up a parser that reads database dates as UTC and a formatter that
 * shows them in the device's time zone, both with the default locale. newView stores the row's
 * child views in a ViewHolder tag; bindView reads them back, extracts columns by fixed index and
 * passes each value to a protected update method. Clicking the details button passes the row id to
 * whatever listener is set at click time.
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
import eu.symevia.cb2g.client.SdsUtils;
import eu.symevia.cb2g.client.media.ThumbnailFetcher;
import eu.symevia.cb2g.client.util.DbUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class NodesListAdapter extends CursorAdapter implements ActionCursorAdapter {

    private final ThumbnailFetcher mThumbnailFetcher;
    private final SimpleDateFormat mDateParser;
    private final SimpleDateFormat mDateFormat;
    private OnActionClickedListener mOnActionClickedListener;

    public NodesListAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
        mThumbnailFetcher = new ThumbnailFetcher(context);
        mDateParser = new SimpleDateFormat(SdsConstants.DATE_FORMAT_DB, Locale.getDefault());
        mDateParser.setTimeZone(TimeZone.getTimeZone("UTC"));
        mDateFormat = new SimpleDateFormat(SdsConstants.DATE_FORMAT_VIEW_LONG, Locale.getDefault());
        mDateFormat.setTimeZone(TimeZone.getDefault());
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View container = LayoutInflater.from(context).inflate(R.layout.list_item_node, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.typeView = container.findViewById(R.id.image_icon);
        holder.nameView = container.findViewById(R.id.view_name);
        holder.downloadStatusView = container.findViewById(R.id.image_download_status);
        holder.uploadShareView = container.findViewById(R.id.image_upload_share);
        holder.downloadShareView = container.findViewById(R.id.image_download_share);
        holder.informationView = container.findViewById(R.id.view_information);
        holder.detailsView = container.findViewById(R.id.image_details);
        container.setTag(holder);
        return container;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        // The cursor's projection must keep this order: 0 id, 1 type, 2 name, 3 extension, 4 size,
        // 7 download state, 12 creation date, 14 modification date, 18 upload share count, 19
        // download share count, 22 campaign flag, 23 thumbnail state.
        final long id = cursor.getLong(0); // node id
        String type = cursor.getString(1); // node type
        String name = cursor.getString(2); // node name
        String extension = cursor.getString(3); // file extension
        if (extension != null) {
            name = name + "." + extension; // formatted file name
        }
        long size = cursor.getLong(4); // node size
        int downloadStatus = cursor.getInt(7); // download state
        int countUploadShares = cursor.getInt(18); // upload share count
        int countDownloadShares = cursor.getInt(19); // download share count
        boolean isCampaign = cursor.getInt(22) > 0; // campaign state
        int thumbnailState = cursor.getInt(23);

        // Both dates stay null unless parsed; because both parses share one try block, a
        // ParseException on the creation date also leaves the modification date null.
        Date dateCreated = null;
        Date dateChanged = null;
        try {
            dateCreated = mDateParser.parse(cursor.getString(12)); // creation date
            dateChanged = mDateParser.parse(cursor.getString(14)); // modification date
        } catch (ParseException ignore) {
        }

        updateTypeView(holder.typeView, id, type, extension, isCampaign, thumbnailState);
        updateNameView(holder.nameView, name);
        updateDownloadStateView(holder.downloadStatusView, downloadStatus);
        updateUploadShareView(holder.uploadShareView, countUploadShares);
        updateDownloadShareView(holder.downloadShareView, countDownloadShares);
        updateInformationView(holder.informationView, size, dateCreated, dateChanged, isCampaign);
        updateDetailsView(holder.detailsView, true);
        // The listener is set again on every bind so a recycled row reports the id of the row it
        // now shows.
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
     * Unlike the grid adapter, a single image view shows either the thumbnail or the icon, so no
     * visibility switching is needed.
     */
    protected void updateTypeView(ImageView typeView, long id, String type, String extension, boolean isCampaign, int thumbnailState) {
        int iconDrawableId;
        int iconColorId;
        // Rooms and folders share the folder icon, with a campaign variant; files take icon and
        // tint from their extension; other types get the error icon. The type must not be null,
        // since switching on a null string throws.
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

        if (thumbnailState == SdsConstants.ThumbnailStatus.HAS_THUMBNAIL) {
            mThumbnailFetcher.fetchThumbnail(id, typeView);
            // A fully transparent color filter leaves the image's colors unchanged, so a tint left
            // from an earlier icon binding of this recycled row does not color the thumbnail.
            typeView.setColorFilter(0);
        } else {
            // The corrupt-photo icon is used only for a corrupted thumbnail whose extension is
            // found, by substring match, in the selection string of supported image extensions; it
            // keeps the tint chosen for the type.
            if (thumbnailState == SdsConstants.ThumbnailStatus.CORRUPTED_IMAGE && extension != null
                    && DbUtils.toSelectionString(SdsConstants.SupportedFileExtensions.IMAGE).contains(extension)) {
                typeView.setImageResource(R.drawable.ic_photo_corrupt_black_24dp);
                typeView.setColorFilter(ContextCompat.getColor(mContext, iconColorId));
            } else {
                typeView.setColorFilter(ContextCompat.getColor(mContext, iconColorId));
                typeView.setImageResource(iconDrawableId);
            }
        }
    }

    protected void updateNameView(TextView nameView, String name) {
        nameView.setText(name);
    }

    protected void updateDownloadStateView(ImageView downloadStateView, int downloadStatus) {
        // Created, started and running downloads share the running icon, a finished download shows
        // the complete icon, and any other status hides the marker.
        switch (downloadStatus) {
            case SdsConstants.DownloadStatus.CREATED: // fall through
            case SdsConstants.DownloadStatus.STARTED: // fall through
            case SdsConstants.DownloadStatus.RUNNING:
                downloadStateView.setImageResource(R.drawable.ic_download_running_black_24dp);
                downloadStateView.setVisibility(View.VISIBLE);
                break;
            case SdsConstants.DownloadStatus.FINISHED:
                downloadStateView.setImageResource(R.drawable.ic_download_complete_black_24dp);
                downloadStateView.setVisibility(View.VISIBLE);
                break;
            default:
                downloadStateView.setVisibility(View.GONE);
                break;
        }
    }

    protected void updateUploadShareView(ImageView uploadShareView, int countUploadShare) {
        // Shown only for a positive count; zero hides the marker.
        uploadShareView.setVisibility(countUploadShare > 0 ? View.VISIBLE : View.GONE);
    }

    protected void updateDownloadShareView(ImageView downloadShareView, int countDownloadShare) {
        downloadShareView.setVisibility(countDownloadShare > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the secondary line: a human-readable size, then the localized "changed at" label
     * followed by the modification date in local time, or the unknown-date label when that date is
     * null. Campaign rows show only the date part; other rows join size and date with " - ". The
     * creation date is accepted but not shown.
     */
    protected void updateInformationView(TextView informationView, long size, Date dateCreated, Date dateChanged, boolean isCampaign) {
        String readableSize = SdsUtils.createReadableByteCountString(size);
        String readableDate;
        if (dateChanged != null) {
            String formattedDate = mDateFormat.format(dateChanged);
            readableDate = mContext.getResources().getString(R.string.item_changed_at) + " " + formattedDate;
        } else {
            readableDate = mContext.getResources().getString(R.string.item_changed_at_unknown);
        }
        if (isCampaign) {
            informationView.setText(readableDate);
        } else {
            informationView.setText(readableSize + " - " + readableDate);
        }
    }

    protected void updateDetailsView(ImageView detailsView, boolean visible) {
        detailsView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Holds a row's child views in its tag so binding avoids repeated view lookups.
     */
    protected static class ViewHolder {
        ImageView typeView;
        TextView nameView;
        ImageView downloadStatusView;
        ImageView uploadShareView;
        ImageView downloadShareView;
        TextView informationView;
        ImageView detailsView;
    }

}
