/*
 * Bottom sheet listing six create and upload actions. Each tap calls the matching method of the
 * host activity's CreateDialogListener and then closes the sheet. Arguments are required, and the
 * show_create_room_view flag decides whether the create-room action is visible.
 */
package eu.symevia.cb2g.client.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.symevia.cb2g.client.R;

/**
 * Provides a dialog which offers creation of folders, rooms, file uploads and photo creation.
 */
public class CreateDialogFragment extends BottomSheetDialogFragment implements View.OnClickListener {
    public static final String BUNDLE_KEY_SHOW_CREATE_ROOM_VIEW = "show_create_room_view";
    private CreateDialogListener mListener;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle == null) {
            throw new IllegalStateException("Arguments missing!");
        }

        // getBoolean returns false when the key is absent, so the room action stays hidden unless
        // the flag is set.
        boolean showCreateRoomAction = bundle.getBoolean(BUNDLE_KEY_SHOW_CREATE_ROOM_VIEW);

        try {
            // The host activity is the listener; an activity that does not implement it fails here
            // with a message naming the interface.
            mListener = (CreateDialogListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement " + CreateDialogListener.class
                    .getName() + "!");
        }

        // The layout holds all six action views, and each is wired to this fragment's onClick.
        View view = inflater.inflate(R.layout.dialog_create, container);

        View createRoomView = view.findViewById(R.id.view_create_room);
        createRoomView.setOnClickListener(this);

        View createFolderView = view.findViewById(R.id.view_create_folder);
        createFolderView.setOnClickListener(this);

        View uploadFileView = view.findViewById(R.id.view_upload_file);
        uploadFileView.setOnClickListener(this);

        View uploadPhotoView = view.findViewById(R.id.view_upload_photo);
        uploadPhotoView.setOnClickListener(this);

        View uploadVideoView = view.findViewById(R.id.view_upload_video);
        uploadVideoView.setOnClickListener(this);

        View useCameraView = view.findViewById(R.id.view_use_camera);
        useCameraView.setOnClickListener(this);

        // Hidden with GONE, so the remaining actions close up without a gap.
        if (!showCreateRoomAction) {
            createRoomView.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        // An unknown view ID calls no listener method but still closes the sheet.
        switch (v.getId()) {
            case R.id.view_create_room:
                mListener.onCreateRoom();
                break;
            case R.id.view_create_folder:
                mListener.onCreateFolder();
                break;
            case R.id.view_upload_file:
                mListener.onUploadFile();
                break;
            case R.id.view_upload_photo:
                mListener.onUploadPhoto();
                break;
            case R.id.view_upload_video:
                mListener.onUploadVideo();
                break;
            case R.id.view_use_camera:
                mListener.onTakePhoto();
                break;
            default:
                // Do nothing.
                break;
        }
        // Closing after the callback means the listener runs while the sheet is still attached.
        this.dismiss();
    }

    /**
     * Implemented by the host activity; each method matches one action of the sheet.
     */
    public interface CreateDialogListener {
        void onCreateRoom();

        void onCreateFolder();

        void onUploadFile();

        void onUploadPhoto();

        void onUploadVideo();

        void onTakePhoto();
    }
}
