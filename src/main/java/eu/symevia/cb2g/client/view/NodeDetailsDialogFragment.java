package eu.symevia.cb2g.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import eu.symevia.cb2g.client.BrandingUtils;
import eu.symevia.cb2g.client.R;
import eu.symevia.cb2g.client.SdsConstants;
import eu.symevia.cb2g.client.SdsUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dialog fragment for details operations.
 */
public class NodeDetailsDialogFragment extends DialogFragment {

    /**
     * Stores date parser.
     */
    private final SimpleDateFormat mDateParser = new SimpleDateFormat(SdsConstants.DATE_FORMAT_DB, Locale.getDefault());

    /**
     * Stores date formatter.
     */
    private final SimpleDateFormat mDateFormat;

    /**
     * Bundle key for type.
     */
    public static final String BUNDLE_KEY_TYPE = "type";

    /**
     * Bundle key for name.
     */
    public static final String BUNDLE_KEY_NAME = "name";

    /**
     * Bundle key for extension.
     */
    public static final String BUNDLE_KEY_EXTENSION = "extension";

    /**
     * Bundle key for size.
     */
    public static final String BUNDLE_KEY_SIZE = "size";

    /**
     * Bundle key for path.
     */
    public static final String BUNDLE_KEY_PATH = "path";

    /**
     * Bundle key for created at.
     */
    public static final String BUNDLE_KEY_CREATED_AT = "created_at";

    /**
     * Bundle key for created by.
     */
    public static final String BUNDLE_KEY_CREATED_BY = "created_by";

    /**
     * Bundle key for changed at.
     */
    public static final String BUNDLE_KEY_CHANGED_AT = "changed_at";

    /**
     * Bundle key for changed by.
     */
    public static final String BUNDLE_KEY_CHANGED_BY = "changed_by";

    /**
     * Bundle key for file class.
     */
    public static final String BUNDLE_KEY_FILE_CLASS = "file_class";

    /**
     * Constructor
     */
    public NodeDetailsDialogFragment() {
        // Timestamps are read as UTC and shown in the device time zone. For example, 12:00 parsed
        // shows as 14:00 in a zone two hours ahead of UTC.
        mDateParser.setTimeZone(TimeZone.getTimeZone("UTC"));
        mDateFormat = new SimpleDateFormat(SdsConstants.DATE_FORMAT_VIEW_LONG, Locale.getDefault());
        mDateFormat.setTimeZone(TimeZone.getDefault());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // get arguments
        final Bundle args = getArguments();
        if (args == null) throw new IllegalStateException("Arguments missing!");
        final String type = args.getString(BUNDLE_KEY_TYPE);
        String name = args.getString(BUNDLE_KEY_NAME);
        final String extension = args.getString(BUNDLE_KEY_EXTENSION);
        // Without an extension the name stays as it is. Name "report" with extension "pdf" becomes
        // "report.pdf".
        if (extension != null) {
            name += "." + extension;
        }
        // Size and file class fall back to 0 when their keys are absent.
        final long size = args.getLong(BUNDLE_KEY_SIZE);
        final String path = args.getString(BUNDLE_KEY_PATH);
        Date createdAt = null, changedAt = null;
        // Each date has its own try block, so a date that fails to parse stays empty alone. A
        // missing string also ends up in the catch.
        // parse(String) needs only a matching prefix, so a trailing fraction or zone suffix is
        // ignored.
        try {
            createdAt = mDateParser.parse(args.getString(BUNDLE_KEY_CREATED_AT));
        } catch (Exception ignored) {
        }
        try {
            changedAt = mDateParser.parse(args.getString(BUNDLE_KEY_CHANGED_AT));
        } catch (Exception ignored) {
        }
        final String createdBy = args.getString(BUNDLE_KEY_CREATED_BY);
        final String changedBy = args.getString(BUNDLE_KEY_CHANGED_BY);
        final int fileClass = args.getInt(BUNDLE_KEY_FILE_CLASS);

        // prepare dialog view
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final ScrollView rootView = (ScrollView) inflater.inflate(R.layout.dialog_node_details, null);
        final TextView nameView = rootView.findViewById(R.id.view_name_content);
        final TextView sizeView = rootView.findViewById(R.id.view_size_content);
        final TextView pathView = rootView.findViewById(R.id.view_path_content);
        final LinearLayout fileClassView = rootView.findViewById(R.id.container_file_class);
        final ImageView fileClassImageView = rootView.findViewById(R.id.image_file_class_content);
        final TextView fileClassTextView = rootView.findViewById(R.id.view_file_class_content);
        final TextView createdAtView = rootView.findViewById(R.id.view_created_at_content);
        final TextView createdByView = rootView.findViewById(R.id.view_created_by_content);
        final TextView changedAtView = rootView.findViewById(R.id.view_changed_at_content);
        final TextView changedByView = rootView.findViewById(R.id.view_changed_by_content);
        nameView.setText(name);
        sizeView.setText(SdsUtils.createReadableByteCountString(size));
        pathView.setText(path);
        // Only nodes of type "file" show the file-class row. Other types keep the visibility set
        // by the layout.
        if (SdsUtils.equals(type, "file")) {
            fileClassView.setVisibility(View.VISIBLE);
            fileClassImageView.setImageResource(BrandingUtils.getClassDrawableId(fileClass));
            fileClassTextView.setText(BrandingUtils.getClassTextId(fileClass));
        }
        // dates that could not be parsed stay empty
        createdAtView.setText(createdAt != null ? mDateFormat.format(createdAt) : "");
        createdByView.setText(createdBy);
        changedAtView.setText(changedAt != null ? mDateFormat.format(changedAt) : "");
        changedByView.setText(changedBy);

        // build dialog
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        // The empty click handler is enough, because an AlertDialog button dismisses the dialog
        // after its click.
        dialogBuilder.setTitle(R.string.title_details).setView(rootView).setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        // simply close the dialog
                    }
                }
        );
        return dialogBuilder.create();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // No extra state is saved. Content is rebuilt from the arguments.
        super.onSaveInstanceState(outState);
    }
}
