/*
 * Gson model of a visual effect entry, with JSON keys mapped onto fields by @SerializedName; the
 * flags and URLs are derived from those raw strings. NONE builds a sentinel entry that isNone
 * recognises by its title.
 */
package com.privolor.livewallpaper.data;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.privolor.keyboard.theme.supercolor.settings.AppSettings;

import java.util.List;

public class VfxServerEffect {

    private static final String ASSET_ICON = "icon";

    private static final String VFX_TYPE_TOUCH = "touch";
    private static final String VFX_TYPE_OVERLAY = "overlay";

    private static final String ASSET_IMAGE = "image";
    @SerializedName("vfx_res")
    private String vfxRes;
    @SerializedName("vfx_icon")
    private String vfxIcon;
    @SerializedName("vfx_image")
    private String vfxImage;
    @SerializedName("title")
    private String title;
    @SerializedName("category")
    private String category;
    @SerializedName("tags")
    private List<String> tags;
    @SerializedName("premium")
    private String premium;


    public static VfxServerEffect NONE() {

        VfxServerEffect none = new VfxServerEffect();
        none.title = "none";

        return none;
    }

    public String getCategory() {
        return category;
    }

    public String getPremium() {
        return premium;
    }

    public List<String> getTags() {
        return tags;
    }

    public String getTitle() {
        return title;
    }

    public String getVfxIcon() {
        return vfxIcon;
    }

    /**
     * Returns vfxIcon unchanged; unlike getVfxResUrl, no base URL is added and the context is not
     * read.
     */
    public String getVfxIconUrl(Context c) {
        return vfxIcon;
    }

    public String getVfxImage() {
        return vfxImage;
    }

    public String getVfxRes() {
        return vfxRes;
    }

    /**
     * Plain concatenation with no separator added, so a base ending in a slash plus "a.zip" gives
     * "<base>/a.zip"; a null vfxRes appends the text null.
     */
    public String getVfxResUrl(Context c) {
        return AppSettings.getResourcesBaseUrl(c) + vfxRes;
    }

    /**
     * Any entry titled "none", including one parsed from JSON, counts as the sentinel; a null
     * title does not.
     */
    public boolean isNone() {
        return title != null && title.equals("none");
    }

    /**
     * Only the exact string "1" marks an entry as premium; "true" or null do not.
     */
    public boolean isPremium() {
        return premium != null && premium.equals("1");
    }

}
