package com.privolor.keyboard.theme.supercolor.callscreen;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.theme.supercolor.R;

/**
 * Tells what the call screen needs and asks for it, one permission a tap in the carousel's order:
 * notifications, phone state, display over other apps. Once all are there it closes and, when it
 * was opened for a call screen, hands that one on to be unlocked or downloaded.
 */
public class ActivateCallscreenBSD extends BottomSheetDialogFragment {
    private String shortname;
    private String resources;
    private boolean overlayRequested;

    public static class NavigateToUnlockApplyCallscreen {
        public String shortname;
        public String resources;
    }

    public static ActivateCallscreenBSD newInstance(String shortname, String resources) {
        Bundle args = new Bundle();
        args.putString("shortname", shortname);
        args.putString("resources", resources);
        ActivateCallscreenBSD fragment = new ActivateCallscreenBSD();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        shortname = requireArguments().getString("shortname");
        resources = requireArguments().getString("resources");
        View view = inflater.inflate(R.layout.bsd_activate_callscreen, container, false);
        view.findViewById(R.id.activate).setOnClickListener(v -> askNextPermission());
        return view;
    }

    private void askNextPermission() {
        Context context = requireContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 111);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !PermissionHelper.hasPhoneStatePermission(context)) {
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 1111);
        } else if (!PermissionHelper.canDrawOverlays(context)) {
            overlayRequested = true;
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + context.getPackageName())));
            PermissionHelper.showOverlayPermissionHint(context);
        } else {
            dismissAllowingStateLoss();
            if (shortname != null) {
                NavigateToUnlockApplyCallscreen event = new NavigateToUnlockApplyCallscreen();
                event.shortname = shortname;
                event.resources = resources;
                GlobalEventBus.getInstance().post(event);
            }
        }
    }

    /**
     * A granted permission goes on to the next one; a denied one leaves the sheet as it is.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            askNextPermission();
        }
    }

    /**
     * Back from the overlay settings with the permission given, the sheet finishes its work.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (overlayRequested && PermissionHelper.canDrawOverlays(requireContext())) {
            overlayRequested = false;
            askNextPermission();
        }
    }
}
