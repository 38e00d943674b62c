package com.example.firist.model;

import com.example.firist.R;

/**
 * One title in the carousel: its poster, title, subtitle and the page that plays it.
 */
public class MovieItem {

    private final String imageUrl;
    private final String title;
    private final String subtitle;
    private final String playUrl;

    public MovieItem(String imageUrl, String title, String subtitle, String playUrl) {
        this.imageUrl = imageUrl;
        this.title = title;
        this.subtitle = subtitle;
        this.playUrl = playUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public boolean hasImageUrl() {
        return imageUrl != null && !imageUrl.isEmpty();
    }

    /**
     * The local drawable shown when there is no image URL.
     */
    public int getImageResId() {
        return R.drawable.app_icon;
    }
}
