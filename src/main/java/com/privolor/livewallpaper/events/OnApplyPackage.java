/*
 * Event data naming a package to apply, with a flag for showing a preview screen and optional
 * download and preview-image URLs. It is made either directly from a package name or through a
 * builder, and the builder can be seeded from an existing event to produce an altered copy. The
 * fields stay public and writable after construction.
 */
package com.privolor.livewallpaper.events;

public class OnApplyPackage {
    public boolean showPreviewScreen;

    public String downloadUrl;
    public String packageName;
    public String previewImageUrl;

    /**
     * Used only by build(), which copies the builder's current values into the new event.
     */
    private OnApplyPackage(Builder builder) {
        packageName = builder.packageName;
        showPreviewScreen = builder.showPreviewScreen;
        downloadUrl = builder.downloadUrl;
        previewImageUrl = builder.previewImageUrl;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Leaves showPreviewScreen false and both URLs null.
     */
    public OnApplyPackage(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Copies all four fields into a fresh builder, so setters called afterwards change only the
     * new event; for example, newBuilder(e).showPreviewScreen(true).build() keeps e's URLs and
     * package name.
     */
    public static Builder newBuilder(OnApplyPackage copy) {
        Builder builder = new Builder();
        builder.packageName = copy.packageName;
        builder.showPreviewScreen = copy.showPreviewScreen;
        builder.downloadUrl = copy.downloadUrl;
        builder.previewImageUrl = copy.previewImageUrl;
        return builder;
    }

    public static final class Builder {
        private String packageName;
        private boolean showPreviewScreen;
        private String downloadUrl;
        private String previewImageUrl;

        private Builder() {
        }

        public Builder packageName(String val) {
            packageName = val;
            return this;
        }

        public Builder showPreviewScreen(boolean val) {
            showPreviewScreen = val;
            return this;
        }

        public Builder downloadUrl(String val) {
            downloadUrl = val;
            return this;
        }

        public Builder previewImageUrl(String val) {
            previewImageUrl = val;
            return this;
        }

        /**
         * Each call makes a new event from the values set so far, so one builder can produce
         * several events.
         */
        public OnApplyPackage build() {
            return new OnApplyPackage(this);
        }
    }
}
