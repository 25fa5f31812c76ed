/*
 * Shows one image item: a bitmap, a name line, a meta line, a download progress bar and an error
 * panel. Each public update method stores its value in a field first and applies it only if the
 * views exist, so values set before onCreateView are kept and shown once the views are inflated.
 * New text, a bitmap or progress clears a visible error through resetErrorView, and showError
 * clears text and bitmap before it stores its message.
 */
package eu.symevia.cb2g.client.media;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import eu.symevia.cb2g.client.R;

public class PlayImageFragment extends Fragment {
        private static final String TAG = "PlayImageFragment";

        private ImageView mImageView;
        private TextView mTextView;
        private TextView mMetaTextView;
        private LinearLayout mErrorLayout;
        private TextView mErrorText;
        private FrameLayout mInfoData;
        private ProgressBar mProgressBar;

        /**
         * Pending content that outlives the time before the view exists; setText, setImageView and
         * setErrorView copy these fields into the views.
         */
        private String text = "";
        private String metaText = "";
        private Bitmap bitmap;

        /**
         * Null means no error; it is set only by showError and cleared by resetErrorView once the
         * views exist.
         */
        private String errorString = null;


        @Override
        public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            Log.d(TAG, "onCreateView");
            View view = inflater.inflate(R.layout.fragment_play_image, container, false);
            mImageView  = view.findViewById(R.id.image_cover);
            mTextView = view.findViewById(R.id.view_name);
            mMetaTextView = view.findViewById(R.id.view_meta_information);
            mInfoData = view.findViewById(R.id.container_meta_data);
            mErrorLayout  = view.findViewById(R.id.container_error);
            mErrorText = view.findViewById(R.id.view_error_message);
            mProgressBar = view.findViewById(R.id.download_progress_bar);
            // Applies any text, bitmap or error that was set before the view was created.
            setText();
            setImageView();
            setErrorView();

            return view;
        }


        public void updateText(String name, String artistAlbum){
            resetErrorView();
            //progress bar might still be shown
            if(mProgressBar != null) {
                mProgressBar.setVisibility(View.INVISIBLE);
            }
            // A null name blanks the title, while a null artistAlbum keeps the previous meta line,
            // so showError's updateText(null, null) leaves a meta text such as a download
            // percentage in place.
            if(name != null) {
                text = name;
            } else{
                text="";
            }
            if(artistAlbum != null) {
                metaText = artistAlbum;
            }
            setText();
        }

        public void updateBitmap(Bitmap bitmap){
            resetErrorView();
            //progress bar might still be shown
            if(mProgressBar != null) {
                mProgressBar.setVisibility(View.INVISIBLE);
            }
            this.bitmap = bitmap;
            setImageView();
        }

        public void showError(String errorMessage){
            // Both calls run resetErrorView, which sets errorString to null, so the new message
            // must be stored only after them.
            updateText(null, null);
            updateBitmap(null);

            //progress bar might still be shown
            if(mProgressBar != null) {
                mProgressBar.setVisibility(View.INVISIBLE);
            }
            errorString = errorMessage;
            setErrorView();
        }

        public void updateProgress(int progress){

            resetErrorView();

            // For example, progress 42 shows "Download 42 %" and a determinate bar at 42; progress
            // 0 or below keeps the old meta text and shows an indeterminate bar.
            if(progress > 0){
                metaText = "Download " + progress + " %";
                setText();
            }
            // updateBitmap hides the progress bar, so it has to run before the bar is made visible
            // again below.
            updateBitmap(null);

            if(mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
                if(progress > 0) {
                    mProgressBar.setIndeterminate(false);
                    mProgressBar.setProgress(progress);
                }else{
                    mProgressBar.setIndeterminate(true);
                }
            }

        }

        public void cancelDownload(){
            if(mProgressBar != null) {
                mProgressBar.setVisibility(View.INVISIBLE);
                // Only the meta text written by updateProgress is cleared; other meta text stays.
                // Nothing happens before the views exist.
                if(metaText.contains("Download ")){
                    metaText = "";
                    setText();
                }
            }
        }

        private void setText(){
            if (mTextView != null) {
                mTextView.setText(text);

            }

            if (mMetaTextView != null) {
                mMetaTextView.setText(metaText);
            }
        }

        private void setImageView() {
            if (mImageView != null) {
                mImageView.setImageBitmap(bitmap);
                // A null bitmap makes the image INVISIBLE, so it still takes its space in the
                // layout.
                if(bitmap != null) {
                    mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    mImageView.setVisibility(View.VISIBLE);
                }else{
                    mImageView.setVisibility(View.INVISIBLE);
                }
                mImageView.invalidate();
            }
        }

        private void setErrorView(){
            // A null or empty message leaves the error view hidden. Before onCreateView the message
            // is only kept.
            if(mErrorText != null && errorString != null && errorString.length() > 0) {
                // mErrorLayout and mInfoData are looked up together with mErrorText in
                // onCreateView.
                mErrorText.setText(errorString);
                mErrorLayout.setVisibility(View.VISIBLE);
                mInfoData.setVisibility(View.INVISIBLE);
            }
        }

    private void resetErrorView(){
        //avoid null pointer before view is created
        if(mInfoData != null && mErrorLayout != null ) {
            //show the info data again
            mInfoData.setVisibility(View.VISIBLE);
            // errorString is cleared only while the views exist; before onCreateView a stored
            // error survives these resets and is shown when the view is created.
            errorString = null;
            // GONE takes the error panel out of the layout, and the info area shows again in its
            // place.
            mErrorLayout.setVisibility(View.GONE);
        }
    }

}
