/*
 * Represents an installable item identified by a package name and a short name, and optionally
 * backed by a directory on disk, which marks it as loaded from files. Equality, hashing and the
 * lookup helpers compare those two names, and equals also requires both sides to agree on
 * fromFile. previewImageUri resolves and caches a preview image. It uses a file found through
 * getPreviewImageFile, which subclasses can override, or else an android.resource URI to a bundled
 * placeholder drawable. SharedPreferences are only held here for callers, through setPrefs and
 * getPrefs.
 */
package com.privolor.livewallpaper.data;

import android.content.SharedPreferences;
import android.net.Uri;

import androidx.annotation.DrawableRes;

import com.privolor.keyboard.theme.supercolor.R;

import java.io.File;

public class App {

    public String packageName;
    public String shortName;
    /**
     * Set only by subclasses; null means the item did not come from disk, which is what fromFile
     * tests.
     */
    protected File appDirectory;
    public String previewServerFile;
    private SharedPreferences prefs;
    private Uri previewImageUri;

    /**
     * Removes every occurrence of prefix, not only a leading one; e.g.
     * "com.privolor.livewallpaper.rain" with prefix "com.privolor.livewallpaper." gives "rain".
     */
    public static String getShortName(String packageName, String prefix) {
        return packageName.replace(prefix, "");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof App)) return false;

        App other = (App) o;

        // Two distinct instances never compare equal while this one lacks either name, even when
        // the other lacks the same name.
        if (packageName == null || shortName == null) {
            return false;
        }

        boolean packageNameEqual = packageName.equals(other.packageName);
        // A null shortName on the other side matches nothing, as a null one here does.
        boolean shortNameEqual = shortName.equals(other.shortName);
        boolean fromFileEqual = (fromFile() == other.fromFile());

        return packageNameEqual && shortNameEqual && fromFileEqual;
    }

    public boolean fromFile() {
        return appDirectory != null;
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    /**
     * A PNG preview wins over a JPG one when both exist; null when neither exists.
     */
    public File getPreviewImageFile() {
        final File pngPreviewFile = new File(appDirectory, "preview_img.png");
        final File jpgPreviewFile = new File(appDirectory, "preview_img.jpg");

        if (pngPreviewFile.exists()) {
            return pngPreviewFile;
        } else if (jpgPreviewFile.exists()) {
            return jpgPreviewFile;
        }
        return null;
    }

    /**
     * A null shortName argument acts as a wildcard that matches any short name, but a null name on
     * this instance never matches.
     */
    public boolean hasPackageNameAndShortnameEqualTo(String packageName, String shortName) {
        return this.packageName != null &&
                this.shortName != null &&
                this.packageName.equals(packageName) && (shortName == null || this.shortName.equals(shortName));
    }

    /**
     * fromFile is left out, which still keeps equal objects on equal hashes because equals needs
     * both names equal; e.g. with only packageName set the result is 31 * 17 + its hash.
     */
    @Override
    public int hashCode() {
        int result = 17;

        if (packageName != null)
            result = 31 * result + packageName.hashCode();
        if (shortName != null)
            result = 31 * result + shortName.hashCode();
        return result;
    }

    /**
     * Unlike equals, this ignores fromFile, and a that with a null shortName matches on package
     * name alone.
     */
    public boolean isEqual(App that) {
        return hasPackageNameAndShortnameEqualTo(that.packageName, that.shortName);
    }


    /**
     * Once a URI is stored it is returned on every later call, so preview files that appear
     * afterwards are not seen.
     */
    public Uri previewImageUri() {
        if (previewImageUri == null) {
            if (fromFile()) {
                final File file = getPreviewImageFile();
                if (file != null)
                    previewImageUri = Uri.fromFile(file);
            }
            if (previewImageUri == null) {
                previewImageUri = Uri.parse(getPreviewImagePlaceholder());
            }
        }
        return previewImageUri;
    }

    private String getPreviewImagePlaceholder() {
        return PreviewImage.PLACEHOLDER.path();
    }

    public void setPrefs(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    private enum PreviewImage {

        PLACEHOLDER (R.drawable.image_loading_placeholder,  "image_loading_placeholder"),
        ;
        private int resId;
        private String resName;

        PreviewImage(@DrawableRes int resId, String resName) {
            this.resId = resId;
            this.resName = resName;
        }

        String path() {
            // The R class lives in this app's package.
            return "android.resource://" + R.class.getPackage().getName() + "/drawable/" + resName;
        }
    }


    @Override
    public String toString() {
        return "{" + packageName + "/" + shortName + "}";
    }
}
