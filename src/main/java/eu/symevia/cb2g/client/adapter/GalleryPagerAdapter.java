/*
 * Supplies one image-viewer fragment per cursor row to a view pager, passing the row's first
 * column as the "node_id" argument. Swapping the cursor notifies the pager so its page count and
 * pages are rebuilt from the new rows.
 */
package eu.symevia.cb2g.client.adapter;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import eu.symevia.cb2g.client.media.ImageViewerFragment;

public class GalleryPagerAdapter extends FragmentStatePagerAdapter {

    private Cursor mCursor;

    public GalleryPagerAdapter(FragmentManager fm, Cursor cursor) {
        super(fm);
        mCursor = cursor;
    }

    @Override
    public Fragment getItem(int position) {
        ImageViewerFragment imageFragment = null;
        // If the cursor cannot move to the position, null is returned instead of a fragment.
        if (mCursor.moveToPosition(position)) {
            long id = mCursor.getLong(0);
            Bundle bundle = new Bundle();
            bundle.putLong("node_id", id);
            imageFragment = new ImageViewerFragment();
            imageFragment.setArguments(bundle);
        }
        return imageFragment;
    }

    @Override
    public int getCount() {
        // A null cursor counts as zero pages.
        return mCursor != null ? mCursor.getCount() : 0;
    }

    public void swapCursor(Cursor cursor) {
        mCursor = cursor;
        this.notifyDataSetChanged();
    }

}
