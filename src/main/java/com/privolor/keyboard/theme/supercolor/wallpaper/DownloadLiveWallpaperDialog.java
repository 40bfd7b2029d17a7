/*
 * A dialog with an install button and a looping ExoPlayer video. onCreateView builds and prepares
 * a player from the URL and auto-play flag in the arguments and attaches it to the layout's video
 * view. The button opens the paired live wallpaper through Main and dismisses the dialog.
 * onDestroyView releases the player, so each created view has exactly one live player.
 */
package com.privolor.keyboard.theme.supercolor.wallpaper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.supercolor.R;

/**
 * Offers the live wallpaper app for more wallpapers, with a video of it on a loop.
 */
public class DownloadLiveWallpaperDialog extends DialogFragment {
    /**
     * Created in onCreateView and released in onDestroyView. It is reassigned for every new view.
     */
    private SimpleExoPlayer player;

    public static DownloadLiveWallpaperDialog newInstance(boolean autoPlay, String videoUrl) {
        Bundle args = new Bundle();
        // Both values are kept in the arguments, so a recreated dialog rebuilds the same player
        // setup.
        args.putBoolean("arg_auto_play", autoPlay);
        args.putString("arg_video_url", videoUrl);
        DownloadLiveWallpaperDialog dialog = new DownloadLiveWallpaperDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_wallpaper_message, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.more_live_wallpapers_title);
        ((TextView) view.findViewById(R.id.text)).setText(R.string.more_live_wallpapers_text);
        TextView cta = view.findViewById(R.id.cta);
        cta.setText(R.string.install);
        cta.setOnClickListener(this::onInstallClicked);

        // A fresh player for each view. If the view is recreated, the old player was already
        // released in onDestroyView.
        player = new SimpleExoPlayer.Builder(requireContext()).build();
        player.setMediaItem(MediaItem.fromUri(requireArguments().getString("arg_video_url")));
        // REPEAT_MODE_ALL repeats the whole playlist, which here has one item, so the video loops.
        player.setRepeatMode(Player.REPEAT_MODE_ALL);
        // With auto-play false the player is still prepared but stays paused.
        player.setPlayWhenReady(requireArguments().getBoolean("arg_auto_play"));
        player.prepare();
        PlayerView video = view.findViewById(R.id.video);
        video.setPlayer(player);
        // Made visible here because this layout is shared with ApplyWallpaperBSD, which never
        // touches the video view.
        video.setVisibility(View.VISIBLE);
        return view;
    }

    private void onInstallClicked(View view) {
        // Opens the paired wallpaper first, then dismisses, while requireContext is still valid.
        Main.openPairedLiveWallpaper(requireContext());
        dismiss();
    }

    @Override
    public void onDestroyView() {
        // Releasing before super frees the player's decoders and buffers. Each reopening builds a
        // new player, so without this every one would stay allocated.
        player.release();
        super.onDestroyView();
    }
}
