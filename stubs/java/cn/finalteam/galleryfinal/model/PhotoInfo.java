package cn.finalteam.galleryfinal.model;

import java.io.Serializable;

/**
 * Stand-in for the GalleryFinal photo picker (not served by any reachable registry): one picked
 * photo.
 */
public class PhotoInfo implements Serializable {

    private final String photoPath;

    public PhotoInfo(String photoPath) {
        this.photoPath = photoPath;
    }

    public String getPhotoPath() {
        return photoPath;
    }
}
