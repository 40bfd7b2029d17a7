/*
 * Models a live wallpaper unpacked into its own directory, whose name becomes the package name
 * when init is called; init must run before any file accessor, since they all resolve against
 * appDirectory. The wallpaper's kind is read lazily from config.json and cached, with the short
 * name as a fallback test. Preview loading goes through the inherited previewImageUri, which calls
 * this class's getPreviewImageFile and so looks for previewLW files, then hands the URI to
 * Picasso. Whether the wallpaper is active is asked of WallpaperPlaybackManager by short name.
 */
package com.privolor.livewallpaper.data;

import android.content.Context;
import android.util.Log;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.privolor.keyboard.IOnResult;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.privolor.livewallpaper.WallpaperPlaybackManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class LiveWallpaper extends App implements IPreviewLoader, ISelectableCard {

    private static final String TAG = "livewallpaper";
    private String typeInConfigFile;
    private String minAppVersionInConfigFile;
    /**
     * setCustomType turns this on and also records the kind; setCustom can change the flag without
     * touching customType, which defaults to Video.
     */
    private boolean isCustom = false;
    private CustomType customType = CustomType.Video;

    public enum CustomType {
        Video,
        Slideshow,
        Parallax2D,
        Image
    }


    public CustomType getCustomType() {
        return customType;
    }

    public File getMovieFile() {

        return new File(appDirectory, "movie.mp4");
    }

    public String getPath() {
        return appDirectory.getAbsolutePath();
    }

    /**
     * Replaces the preview_img names used by App, so previewImageUri looks for previewLW.png, then
     * previewLW.jpg.
     */
    @Override
    public File getPreviewImageFile() {
        final File pngPreviewFile = new File(appDirectory, "previewLW.png");
        final File jpgPreviewFile = new File(appDirectory, "previewLW.jpg");

        if (pngPreviewFile.exists()) {
            return pngPreviewFile;
        } else if (jpgPreviewFile.exists()) {
            return jpgPreviewFile;
        }
        return null;
    }

    public void init(File appDirectory) {

        // The directory name doubles as packageName, e.g. "com.privolor.livewallpaper.rain" yields
        // shortName "rain".
        this.packageName = appDirectory.getName();
        this.shortName = getShortName(packageName, "com.privolor.livewallpaper.");
        this.appDirectory = appDirectory;

    }

    public boolean isCustom() {
        return isCustom;
    }

    public boolean isEmpty() {
        return StringUtils.isEmpty(shortName);
    }

    /**
     * True if any of the three playback checks reports this short name, tried in order: default
     * service, alternate service, then Unity.
     */
    @Override
    public boolean isSelected(Context context) {
        if (shortName == null) {
            return false;
        }
        return
                WallpaperPlaybackManager.isPlayedByDefaultService(context, shortName) ||
                        WallpaperPlaybackManager.isPlayedByAlternateService(context, shortName) ||
                        WallpaperPlaybackManager.isPlayedByUnity(context, shortName)
                ;
    }

    /**
     * Either test suffices: a config type of "camera", or a short name containing it, e.g.
     * "rain_camera"; the unity and 3dscene checks below follow the same pattern.
     */
    public boolean isTypeCamera() {
        return ("camera".equals(readType()) || shortName.contains("camera"));
    }
    public boolean isTypeUnity() {
        return ("unity".equals(readType()) || shortName.contains("unity"));
    }

    public boolean isTypeLibGdx3D() {
        return ("3dscene".equals(readType()) || shortName.contains("3dscene"));
    }


    @Override
    public void loadPreviewInto(ImageView view, IOnResult<Boolean> onFinishedLoading) {
        // The callback is optional; when given, it receives true once Picasso has shown the image
        // and false on a load error.
        Picasso.get().load(previewImageUri()).into(view, new Callback() {
            @Override
            public void onSuccess() {
                if (onFinishedLoading != null)
                    onFinishedLoading.finish(true);
            }

            @Override
            public void onError(Exception e) {
                if (onFinishedLoading != null)
                    onFinishedLoading.finish(false);
            }
        });

    }

    /**
     * The first call reads config.json; the result, with a null replaced by "", is kept in
     * minAppVersionInConfigFile and returned again while StringUtils.isNull does not report it.
     */
    public String readMinAppVersion() {
        if (StringUtils.isNull(minAppVersionInConfigFile)) {
            String minAppVersion = readMinAppVersionFromConfig();
            if (StringUtils.isNull(minAppVersion))
                minAppVersion = "";
            minAppVersionInConfigFile = minAppVersion;
        }
        return minAppVersionInConfigFile;
    }

    /**
     * Caches the config type the same way readMinAppVersion caches the version.
     */
    private String readType() {
        if (StringUtils.isNull(typeInConfigFile)) {
            String type = readTypeFromConfig();
            if (StringUtils.isNull(type))
                type = "";
            typeInConfigFile = type;
        }
        return typeInConfigFile;
    }

    /**
     * A missing or malformed config.json gives an empty string. The reader is closed after the
     * read.
     */
    private String readMinAppVersionFromConfig() {
        try (BufferedReader br = new BufferedReader(new FileReader(getConfigFile()))) {
            Gson gson = new Gson();
            LiveWallpaperConfig config = gson.fromJson(br, LiveWallpaperConfig.class);
            if (config != null) {
                if (StringUtils.isNotEmpty(config.minAppVersion)) {
                    return config.minAppVersion;
                }
            }
        } catch (IOException | JsonParseException e) {
            Log.w(TAG, "readMinAppVersionFromConfig", e);
        }
        return "";

    }

    /**
     * Returns "" when the file is missing, is not valid JSON, is empty or has no type; only the
     * first two cases log a warning.
     */
    private String readTypeFromConfig() {
        try (BufferedReader br = new BufferedReader(new FileReader(getConfigFile()))) {
            Gson gson = new Gson();
            LiveWallpaperConfig config = gson.fromJson(br, LiveWallpaperConfig.class);
            if (config != null) {
                if (StringUtils.isNotEmpty(config.type)) {
                    return config.type;
                }
            }
        } catch (IOException | JsonParseException e) {
            Log.w(TAG, "readTypeFromConfig", e);
        }
        return "";
    }

    public void setCustom(boolean custom) {
        isCustom = custom;
    }

    public void setCustomType(CustomType customType) {
        isCustom = true;
        this.customType = customType;
    }

    public File getConfigFile() {
        return new File(appDirectory, "config.json");
    }

}
