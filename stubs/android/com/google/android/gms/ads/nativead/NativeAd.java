// Stand-in for Google Mobile Ads' native ad (not the real SDK). Java, so that its getters carry no
// nullability, as the adapters read them. No native ad is ever loaded.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import com.google.android.gms.ads.MediaContent;

public abstract class NativeAd {
    public abstract static class Image {
        public abstract Drawable getDrawable();
    }

    public abstract Bundle getExtras();
    public abstract Image getIcon();
    public abstract String getHeadline();
    public abstract String getAdvertiser();
    public abstract Double getStarRating();
    public abstract String getStore();
    public abstract String getBody();
    public abstract MediaContent getMediaContent();
    public abstract String getPrice();
    public abstract String getCallToAction();
}
