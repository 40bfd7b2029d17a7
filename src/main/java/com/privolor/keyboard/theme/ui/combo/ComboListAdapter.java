/*
 * Binds each page of a combo pack to a recycled card. onBindViewHolder picks the preview image and
 * video for the page's position, loads the image with Picasso and hands the video link to Kohii.
 * Kohii's artwork hints, set up in configureBinder, let the holder hide the image once playback is
 * ready. Taps go through notifyItemClick to the listener with the whole pack, and each item's
 * applied flag drives the applied badge.
 */
package com.privolor.keyboard.theme.ui.combo;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.privolor.keyboard.http.KeyboardWallpaperCallscreenPair;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.utils.StringUtils;

import java.util.List;

import kohii.v1.core.Binder;
import kohii.v1.core.Common;
import kohii.v1.core.Playback;
import kohii.v1.exoplayer.Kohii;

import kotlin.Unit;

/**
 * Shows one combo pack as three pages. Position 0 is the wallpaper, 1 the keyboard and 2 the
 * callscreen.
 */
public class ComboListAdapter extends RecyclerView.Adapter<ComboListAdapter.ViewHolder>
{

    private Kohii kohii;
    private ItemClickListener clickListener;
    private List<ComboListItem> items;

    /**
     * Holder for one page; it is also the artwork hint listener that Kohii calls for this holder's
     * own video.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements Playback.ArtworkHintListener
    {
        PlayerView videoView;
        ImageView previewImage;
        View appliedIcon;
        View applyBackground;

        public ViewHolder(View itemView)
        {
            super(itemView);
            appliedIcon = itemView.findViewById(R.id.iconApplied);
            applyBackground = itemView.findViewById(R.id.iconApplyBg);
            previewImage = itemView.findViewById(R.id.previewImage);
            videoView = itemView.findViewById(R.id.itemVideo);
        }

        @Override
        public void onArtworkHint(Playback playback, boolean shouldShow, long position, int state)
        {
            // The preview image is made visible while it should show. It is hidden only when the
            // state is STATE_READY; any other state leaves its visibility as it was.
            if ( shouldShow )
            {
                previewImage.setVisibility(View.VISIBLE);
            }
            else if ( state == Common.STATE_READY )
            {
                previewImage.setVisibility(View.GONE);
            }
        }
    }


    /**
     * The list is kept by reference, so flags the caller changes in it show once that position is
     * rebound.
     */
    public ComboListAdapter(List<ComboListItem> items, Kohii kohii, ItemClickListener clickListener)
    {
        this.kohii = kohii;
        this.items = items;
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position)
    {
        // Every item holds the same pack; the position decides which part is shown, and any
        // position other than 1 or 2 falls back to the wallpaper.
        ComboListItem item = items.get(position);
        String preview = item.pair.wallpaper.preview_img;
        String videoLink = item.pair.wallpaper.preview_video;
        if ( position == 1 )
        {
            preview = item.pair.keyboard.previewImage;
            videoLink = item.pair.keyboard.previewVideo;
        }
        else if ( position == 2 )
        {
            preview = item.pair.callscreen.getPreview();
            videoLink = item.pair.callscreen.getPreviewVideo();
        }

        // Both views follow the item's applied flag, so the badge and its background appear and
        // vanish together.
        holder.applyBackground.setVisibility(item.applied ? View.VISIBLE : View.GONE);
        holder.appliedIcon.setVisibility(item.applied ? View.VISIBLE : View.GONE);

        // No image load is started for a null or empty preview; a recycled holder's earlier image
        // and load are cleared instead.
        if ( StringUtils.isNotEmpty(preview) )
        {
            Picasso.get().load(preview)
                    .tag("ComboListAdapter")
                    .into(holder.previewImage, new Callback()
                    {
                        @Override
                        public void onSuccess()
                        {
                        }

                        @Override
                        public void onError(Exception e)
                        {
                            Log.e("ComboListAdapter", "load img preview", e);
                        }
                    });
        }
        else
        {
            Picasso.get().cancelRequest(holder.previewImage);
            holder.previewImage.setImageDrawable(null);
        }

        holder.videoView.setUseController(false);
        // Layout params are set on every bind because a recycled holder may still carry the other
        // orientation's values; the keyboard page fills the width and grows in height, and the
        // others fill the height and grow in width.
        if ( position == 1 )
        {
            holder.videoView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
            FrameLayout.LayoutParams layoutParams =
                    (FrameLayout.LayoutParams) holder.previewImage.getLayoutParams();
            layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        }
        else
        {
            holder.videoView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT);
            FrameLayout.LayoutParams layoutParams =
                    (FrameLayout.LayoutParams) holder.previewImage.getLayoutParams();
            layoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
            layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
        }
        // Each bind sets up the video link afresh on this holder's player, looping one item and
        // reporting artwork hints to the holder.
        kohii.setUp(videoLink, options -> configureBinder(holder, options)).bind(holder.videoView, null);

        // The position is captured at bind time, so the click reports the page this holder was
        // last bound to.
        holder.itemView.setOnClickListener(view -> notifyItemClick(position, item, view));
    }

    /**
     * Returns null to meet the Kotlin Unit return type of the options callback when it is called
     * from Java.
     */
    private static Unit configureBinder(ViewHolder holder, Binder.Options options)
    {
        options.setRepeatMode(Common.REPEAT_MODE_ONE);
        options.setArtworkHintListener(holder);
        return null;
    }

    /**
     * Clicks are dropped when no listener was given.
     */
    private void notifyItemClick(int position, ComboListItem item, View view)
    {
        if ( clickListener != null ) clickListener.onItemClick(position, item.pair);
    }

    @Override
    public ComboListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because the RecyclerView adds the item view itself.
        View view = inflater.inflate(R.layout.item_combo_pack, parent, false);
        return new ComboListAdapter.ViewHolder(view);
    }

    public interface ItemClickListener
    {
        void onItemClick(int pos, KeyboardWallpaperCallscreenPair item);
    }
}
