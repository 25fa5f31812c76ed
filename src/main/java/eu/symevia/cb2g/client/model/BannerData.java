/*
 * Mutable holder for one banner image of a campaign, filled field by field through setters.
 * Extension, size and link can be set but have no getter here, so code reading a banner sees only
 * its id, name, campaign id and status.
 */
package eu.symevia.cb2g.client.model;

/**
 * A banner image of a campaign (one row of DbContract.BannerEntry).
 */
public class BannerData {

    private long mId;
    private String mName;
    private String mExtension;
    private long mSize;
    private String mLink;
    /**
     * Id of the campaign the banner belongs to; 0 until setCampaignId is called.
     */
    private long mCampaignId;
    private int mStatus;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setExtension(String extension) {
        mExtension = extension;
    }

    public void setSize(long size) {
        mSize = size;
    }

    public void setLink(String link) {
        mLink = link;
    }

    public long getCampaignId() {
        return mCampaignId;
    }

    public void setCampaignId(long campaignId) {
        mCampaignId = campaignId;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }
}
