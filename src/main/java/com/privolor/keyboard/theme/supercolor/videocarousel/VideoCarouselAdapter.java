/*
 * Feeds a RecyclerView of preview items. setItems replaces the list. onBindViewHolder loads each
 * item's image and hands its video URL to the Kohii instance given to the constructor. Each
 * ViewHolder then listens to its own playback to hide the image and to report to the listener. The
 * listener is called either during binding, when there is no video URL, or later from playback
 * callbacks with the holder's position at that moment.
 */
package com.privolor.keyboard.theme.supercolor.videocarousel;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import kohii.v1.core.Binder;
import kohii.v1.core.Common;
import kohii.v1.core.Playback;
import kohii.v1.core.Scope;
import kohii.v1.exoplayer.Kohii;
import kohii.v1.media.VolumeInfo;
import kotlin.Unit;

/**
 * Binds VideoCarouselItems into the given item layout: the preview image, loaded with Picasso,
 * stays on top until the item's muted preview video plays in a loop through Kohii. Whether the
 * video started playing or failed is told to the ResourceLoadedListener, by adapter position.
 * Keyboard previews fill the item's width, other previews its height.
 */
public class VideoCarouselAdapter extends RecyclerView.Adapter<VideoCarouselAdapter.ViewHolder> {
    /**
     * Log tag for image-load and video-playback failures.
     */
    private static final String TAG = "VideoCarouselAdapter";

    private final Context context;
    private final int itemLayout;
    private final Kohii kohii;
    private final boolean isKeyboard;
    private final ResourceLoadedListener listener;
    /**
     * Starts empty, so getItemCount is 0 before setItems. setItems keeps the caller's list by
     * reference, not as a copy.
     */
    private List<VideoCarouselItem> items = new ArrayList<>();

    /**
     * isKeyboard picks the video resize mode for every item. The listener must be non-null,
     * because binding calls it directly.
     */
    public VideoCarouselAdapter(Context context, @LayoutRes int itemLayout, Kohii kohii, boolean isKeyboard,
            ResourceLoadedListener listener) {
        this.context = context;
        this.itemLayout = itemLayout;
        this.kohii = kohii;
        this.isKeyboard = isKeyboard;
        this.listener = listener;
    }

    /**
     * Every item is rebound through notifyDataSetChanged. The list must not be null, since
     * getItemCount calls size() on it.
     */
    public void setItems(List<VideoCarouselItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates against the parent so the parent's layout params apply, but with attachToRoot
        // false, because RecyclerView attaches the view itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(itemLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        VideoCarouselItem item = items.get(position);
        // Reset to visible on every bind, because a recycled holder may have had its image hidden
        // by the previous item's playback.
        holder.previewImage.setVisibility(View.VISIBLE);
        // An empty or null image URL skips the load entirely, and the ImageView keeps whatever
        // drawable it already had.
        if (StringUtils.isNotEmpty(item.getPreviewImageUrl())) {
            // Success needs no action, since hiding the image is driven by the artwork hint. A
            // failed load is only logged.
            Picasso.get().load(item.getPreviewImageUrl()).into(holder.previewImage, new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(Exception e) {
                    Log.e(TAG, "load img preview", e);
                }
            });
        }

        // Hides the player controls, so the preview plays without them.
        holder.videoView.setUseController(false);
        // Keyboard previews keep the view's width fixed and let the height follow the video's
        // aspect ratio. Other previews fix the height and let the width follow.
        holder.videoView.setResizeMode(isKeyboard ? AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
                : AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT);
        // With no video, Error is reported at once for this position and Kohii is skipped. The
        // image stays shown, and no state listener is attached.
        if (StringUtils.isEmpty(item.getPreviewVideoUrl())) {
            listener.onResourceLoaded(position, ResourceLoadedState.Error);
            return;
        }
        // setUp configures the binder through configureBinder. bind then attaches the playback to
        // this holder's PlayerView and calls onBound once the playback exists.
        kohii.setUp(item.getPreviewVideoUrl(), options -> configureBinder(holder, options))
                .bind(holder.videoView, playback -> onBound(holder, playback));
    }

    /**
     * Makes the single item repeat forever and routes artwork hints to the holder, which decides
     * when the image hides. It returns Unit because the lambda stands for a Kotlin function type.
     */
    private static Unit configureBinder(ViewHolder holder, Binder.Options options) {
        options.setRepeatMode(Common.REPEAT_MODE_ONE);
        options.setArtworkHintListener(holder);
        return Unit.INSTANCE;
    }

    /**
     * Mutes the playback (mute true, volume 0) in PLAYBACK scope, so only this playback is
     * affected. It then subscribes the holder to that playback's playing and error events.
     */
    private Unit onBound(ViewHolder holder, Playback playback) {
        kohii.applyVolumeInfo(new VolumeInfo(true, 0f), playback, Scope.PLAYBACK);
        playback.addStateListener(holder);
        return Unit.INSTANCE;
    }

    /**
     * Holds the item's two views and listens to its own playback. Reports therefore carry the
     * holder's position at callback time, not the position it had when bound.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
            implements Playback.ArtworkHintListener, Playback.StateListener {
        final PlayerView videoView;
        final ImageView previewImage;

        ViewHolder(View itemView) {
            super(itemView);
            videoView = itemView.findViewById(R.id.itemVideo);
            previewImage = itemView.findViewById(R.id.previewImage);
        }

        @Override
        public void onArtworkHint(Playback playback, boolean shouldShow, long position, int state) {
            // shouldShow always brings the image back. The image is hidden only when the state is
            // STATE_READY, so a hide hint that arrives while the player is still buffering keeps
            // the image on top.
            if (shouldShow) {
                previewImage.setVisibility(View.VISIBLE);
            } else if (state == Common.STATE_READY) {
                previewImage.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPlaying(Playback playback) {
            report(ResourceLoadedState.Loaded);
        }

        @Override
        public void onError(Playback playback, Exception exception) {
            Log.e(TAG, "play video preview", exception);
            report(ResourceLoadedState.Error);
        }

        /**
         * getAdapterPosition returns NO_POSITION when the holder no longer maps to data, for
         * example after setItems and before rebinding. Such reports are dropped rather than sent
         * with a stale index.
         */
        private void report(ResourceLoadedState state) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                listener.onResourceLoaded(position, state);
            }
        }
    }
}
