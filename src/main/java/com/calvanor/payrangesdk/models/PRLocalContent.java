package com.calvanor.payrangesdk.models;

/**
 * An experience: a tile on the main screen that opens a web page or an app screen.
 */
public class PRLocalContent {

    private String id;
    private String name;
    private String campaign;
    private String url;
    private String cardTitle;
    private String cardDesc;
    private String imageUrl;
    private String thumbnailUrl;
    private boolean showBB;
    private boolean canHide;

    /**
     * An experience made by the app itself, shown with an image only.
     */
    public static PRLocalContent makeExperience(String id, String imageUrl) {
        PRLocalContent content = new PRLocalContent();
        content.id = id;
        content.imageUrl = imageUrl;
        return content;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCampaign() {
        return campaign;
    }

    public String getUrl() {
        return url;
    }

    public String getCardTitle() {
        return cardTitle;
    }

    public String getCardDesc() {
        return cardDesc;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    /**
     * Whether the web page shows the bottom bar.
     */
    public boolean getShowBB() {
        return showBB;
    }

    public boolean getCanHide() {
        return canHide;
    }
}
