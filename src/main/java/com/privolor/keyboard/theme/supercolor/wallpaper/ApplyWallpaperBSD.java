/*
 * A bottom sheet built from a package name. newInstance stores the name in the arguments, so it
 * survives the fragment being recreated. onCreateView fills the wallpaper message layout with the
 * apply texts. Tapping the button dismisses the sheet and posts OnApplyPackage with that name on
 * GlobalEventBus, for a subscriber to act on.
 */
package com.privolor.keyboard.theme.supercolor.wallpaper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.livewallpaper.events.OnApplyPackage;

/**
 * The last step before the system's wallpaper chooser: it tells what comes next, and its button
 * sets the wallpaper.
 */
public class ApplyWallpaperBSD extends BottomSheetDialogFragment {

    public static ApplyWallpaperBSD newInstance(String packageName) {
        Bundle args = new Bundle();
        // The same key is read back in onApplyClicked, so the two must match.
        args.putString("arg_package_name", packageName);
        ApplyWallpaperBSD sheet = new ApplyWallpaperBSD();
        sheet.setArguments(args);
        return sheet;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_wallpaper_message, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.apply_wallpaper_title);
        ((TextView) view.findViewById(R.id.text)).setText(R.string.apply_wallpaper_text);
        TextView cta = view.findViewById(R.id.cta);
        cta.setText(R.string.apply);
        // The click handler is bound as a method reference, so its View parameter goes unread.
        cta.setOnClickListener(this::onApplyClicked);
        return view;
    }

    private void onApplyClicked(View view) {
        // Dismissing with state loss allowed keeps a tap that arrives after the host saved its
        // state from throwing. The arguments are still readable afterwards, because they stay on
        // the fragment object.
        dismissAllowingStateLoss();
        GlobalEventBus.getInstance().post(new OnApplyPackage(requireArguments().getString("arg_package_name")));
    }
}
