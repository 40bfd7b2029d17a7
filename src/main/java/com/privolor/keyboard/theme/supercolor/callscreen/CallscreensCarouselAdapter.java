/*
 * Adapts the CallScreen list to the video carousel by handing view creation and binding to an
 * inner VideoCarouselAdapter. That delegate holds a parallel list of VideoCarouselItem built in
 * setItems. Both lists share positions, so the position given to onBindViewHolder indexes each of
 * them. After the delegate binds a row, the row shows its current marker only when the call screen
 * feature is on and its shortname matches the selected one.
 */
package com.privolor.keyboard.theme.supercolor.callscreen;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.RecyclerView;

import com.privolor.keyboard.data.CallScreen;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.videocarousel.ResourceLoadedListener;
import com.privolor.keyboard.theme.supercolor.videocarousel.VideoCarouselAdapter;
import com.privolor.keyboard.theme.supercolor.videocarousel.VideoCarouselItem;

import java.util.ArrayList;
import java.util.List;

import kohii.v1.exoplayer.Kohii;

/**
 * The call screens as video carousel items: VideoCarouselAdapter binds their previews, and the
 * call screen that is on (CallerSettings) is marked as the current one.
 */
public class CallscreensCarouselAdapter extends RecyclerView.Adapter<VideoCarouselAdapter.ViewHolder> {
    private final Context context;
    private final VideoCarouselAdapter videos;
    private List<CallScreen> items = new ArrayList<>();

    public CallscreensCarouselAdapter(Context context, @LayoutRes int itemLayout, Kohii kohii,
            ResourceLoadedListener listener) {
        this.context = context;
        videos = new VideoCarouselAdapter(context, itemLayout, kohii, false, listener);
    }

    public void setItems(List<CallScreen> items) {
        // getItemCount and the current marker read this list, so it must match the delegate's
        // items built just below, position for position.
        this.items = items;
        List<VideoCarouselItem> videoItems = new ArrayList<>();
        for (CallScreen callScreen : items) {
            videoItems.add(VideoCarouselItem.from(context, callScreen));
        }
        videos.setItems(videoItems);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public VideoCarouselAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return videos.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(VideoCarouselAdapter.ViewHolder holder, int position) {
        videos.onBindViewHolder(holder, position);
        // Both settings are read on every bind. A change of the chosen call screen therefore shows
        // only after the rows are bound again, for example through setItems.
        boolean current = CallerSettings.isCallscreenEnabled(context)
                && items.get(position).getShortname().equals(CallerSettings.getSelectedCallscreen(context));
        holder.itemView.findViewById(R.id.current).setVisibility(current ? View.VISIBLE : View.GONE);
    }
}
