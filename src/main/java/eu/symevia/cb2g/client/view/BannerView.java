/*
 * Shows one advertising banner image at a time and rotates through the available banners once a
 * minute while attached to a window. Banner rows marked as downloaded are read from the content
 * provider and paired: each portrait banner gets its optional "_wide" landscape counterpart. The
 * chosen image is decoded from the app's files directory. The shown banner ID, the list index and
 * the campaign filter are shared by the timer, the public notifications and measuring, and they
 * are kept across instance-state saves.
 */
package eu.symevia.cb2g.client.view;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import eu.symevia.cb2g.client.R;
import eu.symevia.cb2g.client.SdsConstants;
import eu.symevia.cb2g.client.SdsUtils;
import eu.symevia.cb2g.client.data.SdsProviderContract;
import eu.symevia.cb2g.client.model.BannerData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides a view for showing advertising banners.
 *
 */
public class BannerView extends LinearLayout {
    private static final String LOG_TAG = BannerView.class.getSimpleName();
    private static final String STATE_BASE = "base";
    private static final String STATE_CURRENT_CAMPAIGN_ID = "current_campaign_id";
    private static final String STATE_CURRENT_INDEX = "current_index";
    private static final String STATE_CURRENT_BANNER_ID = "current_banner";
    private static final long UPDATE_INTERVAL = 60 * 1000;
    private ImageView mImageView;
    private OnBannerClickListener mOnBannerClickListener;
    private CountDownTimer mCountDownTimer = new CountDownTimer(UPDATE_INTERVAL, UPDATE_INTERVAL) {
        @Override
        public void onTick(long millisUntilFinished) {
            /* do nothing */
        }

        @Override
        public void onFinish() {
            // Restarting from onFinish makes the one-shot countdown repeat every minute until
            // onDetachedFromWindow cancels it.
            showNextBanner();
            start();
        }
    };
    /**
     * Campaign filter for getBannerData; 0 selects every campaign.
     */
    private long mCurrentCampaignId = 0;
    /**
     * Grows without bound through showNextBanner and is wrapped into the list range only in
     * showBanner.
     */
    private int mCurrentIndex = 0;
    /**
     * 0 means no banner is shown; onMeasure, openedCampaignRoom and downloadedBanner branch on it.
     */
    private long mCurrentBannerId = 0;

    public BannerView(Context context) {
        super(context);
        init(context);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_banner, this, true);

        mImageView = findViewById(R.id.view_image);
        // The listener receives the ID of the banner shown at the moment of the click.
        mImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnBannerClickListener != null) {
                    mOnBannerClickListener.onClick(mCurrentBannerId);
                }
            }
        });
    }

    /**
     * Sets an {@code OnBannerClickListener} which is called when a banner is clicked.
     *
     * @param listener An {@code OnBannerClickListener} or {@code null}.
     */
    public void setOnBannerClickListener(OnBannerClickListener listener) {
        mOnBannerClickListener = listener;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // The super state was nested under STATE_BASE by onSaveInstanceState and must be
            // unwrapped before it is passed on.
            super.onRestoreInstanceState(bundle.getParcelable(STATE_BASE));
            mCurrentCampaignId = bundle.getLong(STATE_CURRENT_CAMPAIGN_ID, 0);
            mCurrentIndex = bundle.getInt(STATE_CURRENT_INDEX, 0);
            mCurrentBannerId = bundle.getLong(STATE_CURRENT_BANNER_ID, 0);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(STATE_BASE, super.onSaveInstanceState());
        bundle.putLong(STATE_CURRENT_CAMPAIGN_ID, mCurrentCampaignId);
        bundle.putInt(STATE_CURRENT_INDEX, mCurrentIndex);
        bundle.putLong(STATE_CURRENT_BANNER_ID, mCurrentBannerId);

        return bundle;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Starting the timer here and cancelling it in onDetachedFromWindow limits rotation to the
        // time the view is attached. The first banner is shown right away rather than after a
        // minute.
        mCountDownTimer.start();
        showBanner();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        mCountDownTimer.cancel();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mCurrentBannerId == 0) {
            // Without a banner the image view is gone, so normal measuring applies.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // With a banner shown, the height is forced to a fraction of the available width. A
            // width of 1080 gives a height of 360 in portrait (divisor 3) and 180 in landscape
            // (divisor 6). The incoming height spec does not affect the result.
            int widthDivisor = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 3
                    : 6;
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            int heightSizeNew = widthSize / widthDivisor;

            super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec
                    (heightSizeNew, MeasureSpec.EXACTLY));
        }
    }

    /**
     * Sets the campaign whose banners are shown. If the campaign ID is {@code 0}, banners of all campaigns are used.
     *
     * @param campaignId A campaign ID.
     */
    public void openedCampaignRoom(long campaignId) {
        mCurrentCampaignId = campaignId;
        // A specific campaign always refreshes. Switching to 0 while a banner is shown keeps that
        // banner until the next timer tick.
        if ((mCurrentBannerId == 0) || (mCurrentCampaignId != 0)) {
            showBanner();
        }
    }

    /**
     * Notifies the view that a banner has been downloaded.
     *
     * @param bannerId The ID of a banner.
     */
    public void downloadedBanner(long bannerId) {
        // A banner already shown stays until the next rotation; only an empty view refreshes at
        // once.
        if (mCurrentBannerId == 0) {
            showBanner();
        }
    }

    private void showBanner() {
        List<BannerData[]> bannerDataList = getBannerData();
        if (bannerDataList.isEmpty()) {
            // Resetting the ID to 0 also returns onMeasure to normal measuring.
            mCurrentBannerId = 0;
            mImageView.setImageBitmap(null);
            mImageView.setVisibility(GONE);
        } else {
            // Wraps the index: with 3 pairs, index 3 becomes 0 and index 4 becomes 1.
            mCurrentIndex = mCurrentIndex % bannerDataList.size();
            BannerData[] bannerData = bannerDataList.get(mCurrentIndex);

            // Portrait shows the first element. Landscape uses the wide banner and falls back to
            // the portrait one when no wide banner exists.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                mCurrentBannerId = bannerData[0].getId();
            } else {
                mCurrentBannerId = bannerData[1] != null ? bannerData[1].getId() : bannerData[0].getId();
            }
            // BitmapFactory.decodeFile returns null for a missing or undecodable file, which
            // leaves the view visible but empty.
            Bitmap bitmap = loadBanner(mCurrentBannerId);

            mImageView.setImageBitmap(bitmap);
            mImageView.setVisibility(VISIBLE);
        }
    }

    private void showNextBanner() {
        ++mCurrentIndex;
        showBanner();
    }

    private List<BannerData[]> getBannerData() {
        String select;
        String[] selectArgs;
        List<BannerData> bannerDataPortraitList = new ArrayList<>();
        List<BannerData> bannerDataLandscapeList = new ArrayList<>();

        // Campaign ID 0 means banners of every campaign. Both queries keep only downloaded rows.
        if (mCurrentCampaignId == 0) {
            select = "status = ?";
            selectArgs = new String[]{Integer.toString(SdsConstants.DownloadStatus.FINISHED),};
        } else {
            select = "campaign_id = ? AND status = ?";
            selectArgs = new String[]{Long.toString(mCurrentCampaignId), Integer.toString(SdsConstants.DownloadStatus.FINISHED),};
        }

        // The sort order is left to the provider, so the pair order, and with it the rotation
        // order, follows the cursor's portrait rows.
        Cursor cursor = getContext().getContentResolver().query(SdsProviderContract.Banners.CONTENT_URI,
                SdsProviderContract.Banners.PROJECTION_ALL, select, selectArgs, null);
        while ((cursor != null) && cursor.moveToNext()) {
            BannerData bannerData = new BannerData();
            // Columns are read by position in PROJECTION_ALL: 0 is the ID, 1 the name and 5 the
            // campaign ID.
            bannerData.setId(cursor.getLong(0));
            bannerData.setName(cursor.getString(1));
            bannerData.setCampaignId(cursor.getLong(5));

            // The "_wide" name suffix marks a landscape banner.
            if (bannerData.getName().endsWith("_wide")) {
                bannerDataLandscapeList.add(bannerData);
            } else {
                bannerDataPortraitList.add(bannerData);
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        List<BannerData[]> bannerDataList = new ArrayList<>();
        for (BannerData portraitBannerData : bannerDataPortraitList) {
            BannerData landscapeBannerData = null;

            // Pairs by name and campaign: portrait "spring" in campaign 7 matches only a landscape
            // "spring_wide" of the same campaign. Landscape banners without a portrait partner are
            // never shown, and the first match wins when names repeat.
            for (BannerData candidate : bannerDataLandscapeList) {
                if (SdsUtils.equals(portraitBannerData.getName() + "_wide", candidate.getName()) && portraitBannerData
                        .getCampaignId() == candidate.getCampaignId()) {
                    landscapeBannerData = candidate;
                    break;
                }
            }

            // The second element is null when no partner was found.
            bannerDataList.add(new BannerData[]{portraitBannerData, landscapeBannerData});
        }

        return bannerDataList;
    }

    private Bitmap loadBanner(long bannerId) {
        // Banner files are named by their decimal ID inside the banners subdirectory of the app's
        // files directory.
        File directory = new File(getContext().getFilesDir().getAbsolutePath() + "/banners");
        File bannerFile = new File(directory, Long.toString(bannerId));

        return BitmapFactory.decodeFile(bannerFile.getAbsolutePath());
    }

    /**
     * Interface definition for a callback to be invoked when a banner is clicked.
     */
    public interface OnBannerClickListener {
        /**
         * Called when a banner is clicked.
         *
         * @param bannerId The ID of the clicked banner.
         */
        void onClick(long bannerId);
    }
}
