/*
 * Shows a bottom sheet with one wallpaper, keyboard and callscreen pack as three swipeable pages,
 * three tabs that follow the current page, and a native ad. The pack and the initial applied flags
 * travel in the arguments set by newInstance, which bindOpenButton calls with states read at click
 * time; onCreate reads them back and onCreateView builds the pages. Each onResume rechecks which
 * parts are applied, rebinds the pages that changed and closes the sheet once all three are
 * applied. onStart asks for an ad, and onStop ends the ad subscription and the refresh timer.
 */
package com.privolor.keyboard.theme.ui.combo;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.privolor.keyboard.AppManager;
import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.data.ThemeAttrib;
import com.privolor.keyboard.http.KeyboardWallpaperCallscreenPair;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.ads.AdConfigHelper;
import com.privolor.keyboard.theme.supercolor.ads.AdmobNativeBufferedLoader;
import com.privolor.keyboard.theme.supercolor.ads.AdmobNativePresenter;
import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResult;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResultAdmobUnified;
import com.privolor.keyboard.theme.supercolor.callscreen.CallerSettings;
import com.privolor.keyboard.theme.supercolor.callscreen.CallscreensCarouselActivity;
import com.privolor.keyboard.theme.supercolor.customization.CustomizationActivity;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.keyboard.theme.supercolor.wallpaper.WallpaperActivity;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.privolor.keyboard.utils.ActivationStep;
import com.privolor.livewallpaper.data.AppManagerWallpapers;
import com.privolor.livewallpaper.data.LiveWallpaper;
import com.yarolegovich.discretescrollview.DSVOrientation;
import com.yarolegovich.discretescrollview.DiscreteScrollView;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.Disposable;

import kohii.v1.core.Manager;
import kohii.v1.core.Scope;
import kohii.v1.exoplayer.Kohii;
import kohii.v1.media.VolumeInfo;

public class ComboThemePickerBSD extends BottomSheetDialogFragment
{
	/**
	 * Created in onCreate for this fragment; setupPicker registers the fragment and the page list
	 * with it.
	 */
	private Kohii kohii;
	private String shortname;
	private ViewGroup adContainer;
	/**
	 * The ad refresh timer; startAdTimer cancels any earlier one before creating the next.
	 */
	private CountDownTimer countDownTimer;
	private Disposable adDisposable;
	private View closeButton;
	private DiscreteScrollView themesView;
	private TextView firstTab, secondTab, thirdTab;

	private ComboListAdapter adapter;
	/**
	 * Filled by setupPicker with three entries in page order; refreshAppliedState indexes them by
	 * 0, 1 and 2.
	 */
	private final List<ComboListItem> items = new ArrayList<>();
	/**
	 * Last known applied flags, first taken from the arguments, then compared with fresh states
	 * and updated by refreshAppliedState.
	 */
	private boolean wallpaperApplied;
	private boolean keyboardApplied;
	private boolean callscreenApplied;

	/**
	 * Page to scroll to on resume, set once in setupPicker from the initial flags.
	 */
	private int selectedTab;
	private KeyboardWallpaperCallscreenPair pack;

	private final ComboListAdapter.ItemClickListener itemClickListener = (pos, item) -> handleItemClick(pos, item);

	/**
	 * A null or error result leaves the ad area as it is; only AdMob unified results are shown,
	 * and other kinds are ignored.
	 */
	private void showNativeAd(NativeAdResult adResult)
	{
		Log.d("ComboThemePickerBSD", "displayAd");
		if ( adResult == null || adResult.isError() )
		{
			Log.d("ComboThemePickerBSD", "displayNative - error. Skipping.");
		}
		else if ( adResult.isAdmobUnified() )
		{
			NativeAd admobAd = ((NativeAdResultAdmobUnified) adResult).nativeAd;
			showAdmobNative(admobAd);
		}
	}

	/**
	 * Replaces any earlier ad view and starts the refresh timer with the impression count read at
	 * show time.
	 */
	private void showAdmobNative(NativeAd unifiedNativeAd)
	{
		Log.d("ComboThemePickerBSD", "displayAdmobNative");
		AdmobNativePresenter presenter = new AdmobNativePresenter(getContext());
		View inflatedAdView = presenter.createAdView(unifiedNativeAd, R.layout.admob_native_combo_picker, true);
		adContainer.removeAllViews();
		adContainer.addView(inflatedAdView);
		adContainer.setVisibility(View.VISIBLE);
		startAdTimer(MainAdsLoader.getInstance(getContext()).getNativeLoader().getImpressionCount());
	}



	private static void logAdError(Throwable throwable)
	{
		Log.e("ComboThemePickerBSD", "getNativeAdResult", throwable);
	}



	/**
	 * Pages whose part is already applied ignore taps. Each branch opens the matching screen with
	 * the item to scroll to: the wallpaper object, the keyboard theme with both boolean extras set
	 * to false, or the callscreen's shortname.
	 */
	private void handleItemClick(int pos, KeyboardWallpaperCallscreenPair item)
	{
		if ( pos == 0 && !wallpaperApplied )
		{
			Intent intent = new Intent(requireContext(), WallpaperActivity.class);
			intent.putExtra("extra_scroll_to_item", item.wallpaper);
			startActivity(intent);
		}
		else if ( pos == 1 && !keyboardApplied )
		{
			Intent intent = new Intent(requireContext(), CustomizationActivity.class);
			intent.putExtra("extra_show_interstitial", false);
			intent.putExtra("extra_apply_keyboard", false);
			intent.putExtra("extra_scroll_to_item", item.keyboard);
			startActivity(intent);
		}
		else if ( pos == 2 && !callscreenApplied )
		{
			Intent intent = new Intent(requireContext(), CallscreensCarouselActivity.class);
			intent.putExtra("extra_scroll_to_item", item.callscreen.getShortname());
			startActivity(intent);
		}
	}

	/**
	 * Runs when the dialog shows. The peek height is 85% of the screen height, truncated, so 2000
	 * px gives 1700, and then the sheet is expanded. If the cast or the sheet lookup fails, the
	 * error is logged and the default behaviour stays.
	 */
	private static void expandBottomSheet(DialogInterface dialog)
	{
		try
		{
			BottomSheetBehavior behavior = BottomSheetBehavior.from(((BottomSheetDialog) dialog)
					.findViewById(R.id.design_bottom_sheet));
			int height = (int) (Resources.getSystem().getDisplayMetrics().heightPixels * .85f);
			behavior.setHideable(true);
			behavior.setFitToContents(true);
			behavior.setPeekHeight(height);
			behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
		}
		catch (Exception e)
		{
			Log.e("ComboThemePickerBSD", "onCreateDialog", e);
		}
	}

	/**
	 * All tabs are reset first, so exactly one is highlighted for positions 0 to 2 and none for
	 * any other position.
	 */
	private void onTabPageChanged(RecyclerView.ViewHolder selectedHolder, int adapterPosition)
	{
		setTabUnselected(firstTab);
		setTabUnselected(secondTab);
		setTabUnselected(thirdTab);
		if ( adapterPosition == 0 ) setTabSelected(firstTab);
		else if ( adapterPosition == 1 ) setTabSelected(secondTab);
		else if ( adapterPosition == 2 ) setTabSelected(thirdTab);
	}

	/**
	 * Tab clicks only scroll; the item change listener then moves the highlight.
	 */
	private void onFirstTabClick(View view)
	{
		themesView.smoothScrollToPosition(0);
	}

	private void onSecondTabClick(View view)
	{
		themesView.smoothScrollToPosition(1);
	}

	private void onThirdTabClick(View view)
	{
		themesView.smoothScrollToPosition(2);
	}

	/**
	 * Allows state loss so that closing works even after the activity has saved its state.
	 */
	private void onCloseClick(View view)
	{
		dismissAllowingStateLoss();
	}

	/**
	 * Either hides the ad area or subscribes for an ad; the subscription is kept in adDisposable
	 * so that onStop can end it.
	 */
	private void refreshAd()
	{
		if ( getContext() == null || getDialog() == null || !getDialog().isShowing() ) return;
		AdmobNativeBufferedLoader adLoader = MainAdsLoader.getInstance(getContext()).getNativeLoader();
		// The ad is removed only when the stored click limit is reached and the loader holds an
		// ad.
		boolean isClickLimitReached =
				ThemeSettings.hasReachedNativeAdClickLimit(getContext()) && adLoader.hasAd();
		if ( isClickLimitReached )
		{
			if ( adContainer != null )
			{
				adContainer.removeAllViews();
				adContainer.setVisibility(View.GONE);
			}
		}
		else
		{
			adDisposable = adLoader.getNativeAd(true)
					.subscribe(this::showNativeAd, ComboThemePickerBSD::logAdError);
		}
	}

	/**
	 * The pack goes in as Serializable and the flags as booleans, so the fragment can rebuild
	 * itself from its arguments after recreation.
	 */
	public static ComboThemePickerBSD newInstance(
			KeyboardWallpaperCallscreenPair pack,
			boolean wallpaperApplied,
			boolean keyboardApplied,
			boolean callscreenApplied)
	{
		Bundle args = new Bundle();

		args.putSerializable("arg_pack", pack);
		args.putBoolean("arg_wallpaper_applied", wallpaperApplied);
		args.putBoolean("arg_keyboard_applied", keyboardApplied);
		args.putBoolean("arg_callscreen_applied", callscreenApplied);

		ComboThemePickerBSD f = new ComboThemePickerBSD();
		f.setArguments(args);
		return f;
	}

	/**
	 * Shows the button that opens this sheet with the pack that the server config pairs with
	 * this app, once the config pairs all three parts.
	 */
	public static void bindOpenButton(FragmentActivity activity, View button, ConfigResponse config)
	{
		// When any of the three parts isn't paired, the button is left untouched, with no click
		// listener set.
		if ( !config.hasPairedKeyboard() || !config.hasPairedLW() || !config.hasPairedCSA() ) return;
		KeyboardWallpaperCallscreenPair pack = new KeyboardWallpaperCallscreenPair();
		pack.wallpaper = config.pairedLW;
		// The keyboard part is built from the config's own shortname and previews and is marked
		// paired.
		pack.keyboard = new ThemeAttrib();
		pack.keyboard.shortname = config.getShortname();
		pack.keyboard.previewImage = config.getPreviewImage();
		pack.keyboard.previewVideo = config.getPreviewVideo();
		pack.keyboard.isPaired = true;
		pack.callscreen = config.pairedCSA;
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(v -> {
			// Applied states are read on each click, so the sheet opens with the current state
			// rather than the state at binding time.
			boolean[] applied = getAppliedStates(activity, pack);
			newInstance(pack, applied[0], applied[1], applied[2])
					.show(activity.getSupportFragmentManager(), "ComboThemePickerBSD");
		});
	}

	/**
	 * Whether the pack's wallpaper, keyboard and callscreen are applied now, in page order.
	 */
	private static boolean[] getAppliedStates(Context context, KeyboardWallpaperCallscreenPair pack)
	{
		// A shortname without a dot is treated as a suffix of the live wallpaper package, e.g.
		// "abc" becomes "com.privolor.livewallpaper.abc".
		String pkg = pack.wallpaper.shortname;
		if ( !pkg.contains(".") )
		{
			pkg = "com.privolor.livewallpaper." + pkg;
		}
		// A package that isn't found counts as not applied.
		LiveWallpaper wallpaper =
				AppManagerWallpapers.getInstance(context).getAppByPackageName(pkg);
		boolean nowWallpaperApplied = wallpaper != null && wallpaper.isSelected(context);
		boolean nowKeyboardApplied = false;
		// The keyboard counts as applied only when it is activated and its current theme shortname
		// equals the pack's.
		if ( ActivationStep.isKeyboardActivated(context) )
		{
			String currentKeyboard = AppManager.getInstance(context).getCurrentThemeShortname();
			if ( StringUtils.isNotEmpty(currentKeyboard) && currentKeyboard.equals(pack.keyboard.shortname) )
			{
				nowKeyboardApplied = true;
			}
		}
		boolean nowCallscreenApplied = false;
		boolean isCallscreenEnabled = CallerSettings.isCallscreenEnabled(context);
		String currentCallscreen = CallerSettings.getSelectedCallscreen(context);
		// The callscreen counts as applied only when callscreens are enabled and the selected one
		// has the pack's shortname.
		if ( isCallscreenEnabled )
		{
			if ( StringUtils.isNotEmpty(currentCallscreen) && currentCallscreen.equals(pack.callscreen.getShortname()) )
			{
				nowCallscreenApplied = true;
			}
		}
		return new boolean[] { nowWallpaperApplied, nowKeyboardApplied, nowCallscreenApplied };
	}

	/**
	 * Requires setupPicker to have filled items and created the adapter. Only pages whose state
	 * changed are rebound, and once all three parts are applied the sheet closes itself.
	 */
	private void refreshAppliedState()
	{
		boolean[] applied = getAppliedStates(requireContext(), pack);
		boolean nowWallpaperApplied = applied[0];
		boolean nowKeyboardApplied = applied[1];
		boolean nowCallscreenApplied = applied[2];
		if ( nowWallpaperApplied != wallpaperApplied )
		{
			wallpaperApplied = nowWallpaperApplied;
			items.get(0).applied = nowWallpaperApplied;
			adapter.notifyItemChanged(0);
		}
		if ( nowKeyboardApplied != keyboardApplied )
		{
			keyboardApplied = nowKeyboardApplied;
			items.get(1).applied = nowKeyboardApplied;
			adapter.notifyItemChanged(1);
		}
		if ( nowCallscreenApplied != callscreenApplied )
		{
			callscreenApplied = nowCallscreenApplied;
			items.get(2).applied = nowCallscreenApplied;
			adapter.notifyItemChanged(2);
		}
		if ( nowKeyboardApplied && nowWallpaperApplied && nowCallscreenApplied )
		{
			dismissAllowingStateLoss();
		}
	}

	private void setTabSelected(TextView tab)
	{
		tab.setBackgroundResource(R.drawable.shape_rect_ffffff_rounded_21);
		tab.setTypeface(ResourcesCompat.getFont(requireContext(), R.font.roboto_condensed_bold));
		tab.setTextColor(Color.parseColor("#1E1E1E"));
	}

	/**
	 * A font that can't be found is logged and the tab keeps its current typeface, while its
	 * background and color still change.
	 */
	private void setTabUnselected(TextView tab)
	{
		tab.setBackground(null);
		try
		{
			tab.setTypeface(ResourcesCompat.getFont(requireContext(), R.font.roboto_regular));
		}
		catch (Resources.NotFoundException e)
		{
			Log.e("ComboThemePickerBSD", "setTabUnselected", e);
		}
		tab.setTextColor(Color.parseColor("#808080"));
	}

	/**
	 * Skipped when the fragment isn't attached, which leaves the adapter and items unset. Kohii
	 * gets this fragment as its manager and the page list as a bucket, with playback muted
	 * globally, so previews play silently.
	 */
	private void setupPicker()
	{
		if ( !isAdded() ) return;

		Manager manager = kohii.register(this).addBucket(themesView);
		kohii.applyVolumeInfo(new VolumeInfo(true, 0.0F), manager, Scope.GLOBAL);

		items.clear();
		// Added in page order, each item with its own part's applied flag.
		items.add(new ComboListItem(pack, wallpaperApplied));
		items.add(new ComboListItem(pack, keyboardApplied));
		items.add(new ComboListItem(pack, callscreenApplied));
		adapter = new ComboListAdapter(items, kohii, itemClickListener);

		themesView.setOrientation(DSVOrientation.HORIZONTAL);
		themesView.setOffscreenItems(1);
		themesView.setOverScrollEnabled(false);
		themesView.setAdapter(adapter);

		themesView.addOnItemChangedListener((selectedHolder, adapterPosition) -> onTabPageChanged(selectedHolder, adapterPosition));

		firstTab.setOnClickListener(this::onFirstTabClick);
		secondTab.setOnClickListener(this::onSecondTabClick);
		thirdTab.setOnClickListener(this::onThirdTabClick);

		// The first page not yet applied among wallpaper and keyboard: wallpaper applied and
		// keyboard not gives 1, both applied gives 2, and wallpaper not applied gives 0 whatever
		// the keyboard state.
		selectedTab = 0;
		if ( wallpaperApplied ) selectedTab = 1;
		if ( wallpaperApplied && keyboardApplied ) selectedTab += 1;

		closeButton.setOnClickListener(this::onCloseClick);
	}

	/**
	 * After the configured refresh delay the shared native loader is reloaded, but only if the
	 * impression count passed in reached the configured minimum; ticks do nothing.
	 */
	private void startAdTimer(final int impressionCount)
	{
		long delay = AdConfigHelper.getNativeAdRefreshMillis();
		if ( countDownTimer != null )
		{
			countDownTimer.cancel();
		}
		countDownTimer = new CountDownTimer(delay, 100)
		{
			@Override
			public void onTick(long millisUntilFinished)
			{
			}

			@Override
			public void onFinish()
			{
				if ( impressionCount >= AdConfigHelper.getMinImpressionsForRefresh() )
				{
					MainAdsLoader.getInstance(getContext()).getNativeLoader().reload();
				}
			}
		};
		countDownTimer.start();
	}

	/**
	 * Applies the sheet's window animation once the dialog window exists.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		if ( getDialog() != null && getDialog().getWindow() != null )
			getDialog().getWindow().setWindowAnimations(R.style.BottomSheetDialogAnimation);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, R.style.BottomSheetDialogTheme);
		kohii = Kohii.get(this);
		// Without arguments, the flags stay false and pack stays null.
		Bundle args = getArguments();
		if ( args != null )
		{
			shortname = args.getString("shortname");
			pack = (KeyboardWallpaperCallscreenPair) args.getSerializable("arg_pack");
			wallpaperApplied = args.getBoolean("arg_wallpaper_applied", false);
			keyboardApplied = args.getBoolean("arg_keyboard_applied", false);
			callscreenApplied = args.getBoolean("arg_callscreen_applied", false);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		BottomSheetDialog dialog = new BottomSheetDialog(requireContext(), R.style.BottomSheetDialogTheme);
		// The sheet is sized and expanded only after it shows, when its views exist.
		dialog.setOnShowListener(dialogInterface -> expandBottomSheet(dialogInterface));
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.bsd_combo_theme_picker, container);
		if ( getDialog() != null && getDialog().getWindow() != null )
		{
			// A transparent window background lets the layout's own shape show, and touches
			// outside the sheet close it.
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			getDialog().setCanceledOnTouchOutside(true);
		}

		closeButton = view.findViewById(R.id.btnClose);
		adContainer = view.findViewById(R.id.adContainer);
		themesView = view.findViewById(R.id.rvThemes);
		firstTab = view.findViewById(R.id.tab1);
		secondTab = view.findViewById(R.id.tab2);
		thirdTab = view.findViewById(R.id.tab3);

		// setupPicker needs the views found above, so it runs last.
		setupPicker();
		return view;
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// refreshAppliedState may close the sheet. The scroll uses selectedTab from setup, so each
		// resume returns to that page when it isn't the first.
		refreshAppliedState();
		if ( selectedTab > 0 ) themesView.scrollToPosition(selectedTab);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// A new ad is requested on every start.
		refreshAd();
	}

	@Override
	public void onStop()
	{
		// The ad subscription and its refresh timer end here; the next start requests an ad again.
		if ( adDisposable != null ) adDisposable.dispose();
		if ( countDownTimer != null ) countDownTimer.cancel();
		super.onStop();
	}

}
