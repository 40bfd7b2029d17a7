/*
 * Shows keypress sound settings backed by SharedPreferences. An on/off switch is stored under
 * "sound_on", and a radio group stores the chosen SoundDef name under "sound_tag". prefs is read
 * in onCreate, views are bound during onCreateView, and refreshViews copies the stored state back
 * into the views on every resume. Each user change writes its preference, plays a preview through
 * SoundPoolManager and posts a global ReinitEvent on GlobalEventBus. While sound is off, the radio
 * buttons are greyed and disabled, and the group's listener is removed.
 */
package com.privolor.keyboard.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.privolor.keyboard.AppManager;
import com.privolor.keyboard.SoundPoolManager;
import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.theme.supercolor.BaseFragment;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.ui.ITitleProvider;
import com.privolor.keyboard.ui.ReinitEvent;

public class SoundSettingFragment extends BaseFragment implements
        RadioGroup.OnCheckedChangeListener, ITitleProvider {

    private SharedPreferences prefs;
    private AudioManager audioManager;
    private SwitchMaterial soundSwitch;
    private RadioGroup radioGroup;
    private TextView themeNameText;
    RadioButton defaultThemeRadio;

    /**
     * Saving first matters: refreshViews and playPreviewSound both read "sound_on" back from
     * prefs. Turning sound off therefore disables the radios and plays nothing.
     */
    CompoundButton.OnCheckedChangeListener soundSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            prefs.edit().putBoolean("sound_on", isChecked).apply();
            refreshViews();
            playPreviewSound();
            GlobalEventBus.getInstance().post(new ReinitEvent(ReinitEvent.Type.global));
        }
    };

    public SoundSettingFragment() {
    }

    public static SoundSettingFragment newInstance() {
        SoundSettingFragment fragment = new SoundSettingFragment();
        return fragment;
    }

    private void refreshViews() {
        // A missing key counts as on, the same default playPreviewSound uses.
        boolean soundOn = prefs.getBoolean("sound_on", true);
        // Detach listeners so that syncing the stored state does not trigger them
        soundSwitch.setOnCheckedChangeListener(null);
        soundSwitch.setChecked(soundOn);
        soundSwitch.setOnCheckedChangeListener(soundSwitchListener);

        radioGroup.setOnCheckedChangeListener(null);
        // The listener is detached just above, so checking the stored choice here neither rewrites
        // "sound_tag" nor plays a preview.
        radioGroup.check(AppManager.getInstance(getContext()).getSelectedSound().getRadioButtonId());
        radioGroup.setOnCheckedChangeListener(this);

        // The group listener attached just above is removed again by setSoundEnabled when sound is
        // off.
        setSoundEnabled(soundOn);
    }

    private void initViews(View view) {
        soundSwitch = view.findViewById(R.id.checkBoxSoundEnabled);
        soundSwitch.setOnCheckedChangeListener(soundSwitchListener);

        radioGroup = view.findViewById(R.id.radioSoundGroup);
        radioGroup.setOnCheckedChangeListener(this);

        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

        themeNameText= view.findViewById(R.id.txtThemeName);
        themeNameText.setText(AppManager.getInstance(getContext()).getCurrentTheme().getDisplayName());

        defaultThemeRadio=view.findViewById(R.id.defaultThemeSound);
        // The default-theme option is shown only when the current theme has its own sounds, and is
        // otherwise removed from layout with GONE.
        if(AppManager.getInstance(view.getContext()).getCurrentTheme().hasCustomSounds(getContext())){
            defaultThemeRadio.setVisibility(View.VISIBLE);
        }else
            defaultThemeRadio.setVisibility(View.GONE);


    }

    private void playPreviewSound() {

        // The preview is gated on the stored switch state, so selecting a sound while sound is off
        // stays silent.
        if (prefs.getBoolean("sound_on", true))
            SoundPoolManager.getInstance().playSound(getContext(), AppManager.getInstance(getContext()).getSelectedSound().name(), -1, 1.0f);
        else
            Log.d("SoundSettingFragment", "soundNotEnabled ");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        Log.d("SoundSettingFragment", "onCheckedChanged ");
        SharedPreferences.Editor editor = prefs.edit();
        // Every SoundDef is compared with the checked button id. If none matches, nothing is
        // written, but the preview and event still go out.
        for (SoundPoolManager.SoundDef def : SoundPoolManager.SoundDef.values()) {
            if (checkedId == def.getRadioButtonId()) {
                editor.putString("sound_tag", def.name());
            }
        }
        editor.apply();
        playPreviewSound();
        GlobalEventBus.getInstance().post(new ReinitEvent(ReinitEvent.Type.global));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prefs must be set here because initViews, refreshViews and both listeners use it, and
        // they all run after onCreate.
        prefs = AppManager.getInstance(getActivity()).getPreferences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view comes from BaseFragment; initViews expects it to contain the switch, radio
        // group, theme name text and default-theme radio.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        initViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resyncing on every resume picks up preference or theme changes made while this screen
        // was in the background.
        refreshViews();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_sound_settings;
    }

    public void setSoundEnabled(boolean enable) {
        // One color is applied to every radio button: the active color when enabled, the
        // not-selected color when disabled.
        int color = getResources().getColor(enable ? R.color.activate_custom : R.color.activate_custom_notselected);
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            View widget = radioGroup.getChildAt(i);
            if (widget instanceof RadioButton) {
                RadioButton radioButton = (RadioButton) widget;
                radioButton.setTextColor(color);
                radioButton.setEnabled(enable);
            }
        }

        radioGroup.setEnabled(enable);
        // With the listener removed, the group writes no "sound_tag" change while disabled.
        radioGroup.setOnCheckedChangeListener(enable ? this : null);
    }

}
