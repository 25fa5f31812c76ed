/*
 * One gallery page that shows a single node's image using the ImageFetcher shared by
 * ImageViewerActivity. The host is cast in onAttach, and views are built in onCreateView. Fetching
 * starts in onActivityCreated, once both the views and the fetcher exist. Fetcher callbacks switch
 * between the spinner and an error panel whose retry button fetches again, and onDestroy cancels
 * pending work for the view.
 */
package eu.symevia.cb2g.client.media;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import eu.symevia.cb2g.client.R;
import eu.symevia.cb2g.client.view.ScalableImageView;
import eu.symevia.cb2g.rest.SdsResponseCode;

public class ImageViewerFragment extends Fragment implements ImageFetcher.Callback {
    public static final String BUNDLE_KEY_NODE_ID = "node_id";

    private ImageViewerActivity mActivity;
    private ImageFetcher mImageFetcher;
    /**
     * Left null when no arguments are given; with arguments but no key, Bundle.getLong yields 0.
     */
    private Long mNodeId;
    private ScalableImageView mImageView;
    private ProgressBar mProgressBar;
    private View mErrorMessageContainer;
    private TextView mErrorMessageText;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host of any other type fails here with a message naming the class required.
            mActivity = (ImageViewerActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement " + ImageViewerActivity.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mNodeId = args.getLong(BUNDLE_KEY_NODE_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_image_viewer, container, false);
        mProgressBar = fragmentView.findViewById(R.id.view_progress_bar);
        mProgressBar.setIndeterminate(true);
        mErrorMessageContainer = fragmentView.findViewById(R.id.container_error);
        mErrorMessageText = fragmentView.findViewById(R.id.view_error_message);
        Button retryButton = fragmentView.findViewById(R.id.button_retry);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchImage();
            }
        });
        mImageView = fragmentView.findViewById(R.id.view_image);
        // Taps on the image go to the activity, which toggles its toolbar and system UI.
        mImageView.setOnClickListener(mActivity);

        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The fetcher is read here, not in onAttach, and this runs after onCreateView, so
        // fetchImage can use both the fetcher and the views.
        mImageFetcher = mActivity.getImageFetcher();
        fetchImage();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mImageView != null) {
            // Cancels any load still aimed at this view and drops the drawable, so the view no
            // longer keeps the bitmap.
            mImageFetcher.cancelWork(mImageView);
            mImageView.setImageDrawable(null);
        }
    }

    /**
     * Shared by the first load and the retry button: it hides any earlier error and shows the
     * spinner until a callback arrives.
     */
    private void fetchImage() {
        mErrorMessageContainer.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);
        mImageFetcher.fetchImage(this, mImageView, mNodeId);
    }

    @Override
    public void onImageFetchCompleted() {
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onImageFetchFailed(SdsResponseCode responseCode) {
        mProgressBar.setVisibility(View.INVISIBLE);
        mErrorMessageContainer.setVisibility(View.VISIBLE);
        // The message comes from the string resource linked to the response code.
        mErrorMessageText.setText(responseCode.getTextResId());
    }
}
