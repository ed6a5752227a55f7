/*
 * Plain holder of the image and texts for an InfoDialog. Getters return the stored references as
 * they are, with no copying or checks, and every field starts out null.
 */
package com.calvanor.calvanor.dialogs;

import android.graphics.drawable.Drawable;

/**
 * Content for InfoDialog. A null value leaves its view as the layout has it.
 */
public class InfoDialogModel {
    /**
     * The Drawable itself is kept, so the same instance is shared with whoever set it.
     */
    private Drawable infoImage;
    private String title;
    private String subTitle;
    private String description;
    private String description2;

    public Drawable getInfoImage() {
        return infoImage;
    }

    public void setInfoImage(Drawable infoImage) {
        this.infoImage = infoImage;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription2() {
        return description2;
    }
}
