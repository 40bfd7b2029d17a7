/*
 * Shows keyboard themes in a horizontal carousel with video previews, loading another page of
 * themes from WThemeApi whenever the last item is reached. Selecting an item sets selectedTheme,
 * relabels the call-to-action button and loads a native ad together with a colour palette taken
 * from the theme's preview image, which then tints the ad's button and possibly the toolbar.
 * Tapping the button may first show an interstitial and then runs applyClickListener, which routes
 * to an activation prompt, the input method picker, a download sheet or the theme switch.
 * pendingPackageName holds a theme that is waiting for activation, and onResume or an
 * input-method-changed bus event retries it. Bus subscriptions are live between onStart and
 * onStop, and the input method receiver between onResume and onPause.
 */
package com.privolor.keyboard.theme.supercolor.customization;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jakewharton.rxbinding2.view.RxView;
import com.singular.sdk.Singular;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.ObservableSubscribeProxy;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.privolor.keyboard.InputMethodChangedReceiver;
import com.privolor.keyboard.InstalledAppRepository;
import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.data.FsAdConfig;
import com.privolor.keyboard.data.ThemeAttrib;
import com.privolor.keyboard.http.WThemeApi;
import com.privolor.keyboard.settings.UserSettings;
import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.supercolor.Profiler;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.ads.AdConfigHelper;
import com.privolor.keyboard.theme.supercolor.ads.AdStatus;
import com.privolor.keyboard.theme.supercolor.ads.AdmobNativePresenter;
import com.privolor.keyboard.theme.supercolor.ads.AdmobNativePresenterWithBody;
import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResult;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResultAdmobUnified;
import com.privolor.keyboard.theme.supercolor.helper.AppContentHelper;
import com.privolor.keyboard.theme.supercolor.helper.ThemeUtils;
import com.privolor.keyboard.theme.supercolor.helper.image.PreviewFetcherSingle;
import com.privolor.keyboard.theme.supercolor.helper.image.PreviewPalette;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.keyboard.theme.supercolor.videocarousel.ResourceLoadedListener;
import com.privolor.keyboard.theme.supercolor.videocarousel.ResourceLoadedState;
import com.privolor.keyboard.theme.supercolor.videocarousel.VideoCarouselAdapter;
import com.privolor.keyboard.theme.supercolor.videocarousel.VideoCarouselItem;
import com.privolor.keyboard.theme.supercolor.videocarousel.VideoCarouselViewModel;
import com.privolor.keyboard.theme.utils.FirebaseHelper;
import com.privolor.keyboard.theme.utils.ResolutionUtils;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.privolor.keyboard.ui.activity.KeyboardPreviewActivity;
import com.privolor.keyboard.ui.event.ActivationStepChangedEvent;
import com.privolor.keyboard.ui.fragment.ActivateKeyboardBSD;
import com.privolor.keyboard.ui.fragment.ActivationDialogFragment;
import com.privolor.keyboard.ui.fragment.ApplyKeyboardWaitDialog;
import com.privolor.keyboard.ui.fragment.DownloadKeyboardBSD;
import com.privolor.keyboard.ui.fragment.UnlockApplyKeyboardBSD;
import com.privolor.keyboard.utils.ActivationStep;
import com.privolor.keyboard.utils.ThemeDownloadHelper;
import com.privolor.livewallpaper.events.DialogDissmisedEvent;
import com.privolor.livewallpaper.util.Config;
import com.privolor.livewallpaper.util.Utility;
import com.yarolegovich.discretescrollview.DSVOrientation;
import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.yarolegovich.discretescrollview.transform.Pivot;
import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kohii.v1.exoplayer.Kohii;

/**
 *  Carousel fragment showing keyboard themes.
 */
public class KeyboardsCarouselFragment extends Fragment implements ResourceLoadedListener {

    /**
     * Argument key read by shouldApplyKeyboard; when true, loadInitialThemes schedules an
     * automatic apply click and a finished download applies the theme without a second tap.
     */
    private static final String EXTRA_APPLY_KEYBOARD = "extra_apply_keyboard";
    private static final String TAG = "KeyboardCarousel";
    /**
     * Main-thread handler behind every delayed step here: the 400 ms picker, the 3800 ms
     * finishApply, the 100 ms preview and the delayed re-runs of the apply click.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ThemeDownloadHelper downloadHelper;
    private ActivityResultLauncher previewLauncher;
    /**
     * Package of a theme whose apply was interrupted by activation or keyboard selection; an empty
     * string means nothing is pending. applyTheme resets it to "" and sets it again only when it
     * has to stop early.
     */
    private String pendingPackageName;
    /**
     * Set when applyTheme shows the activation dialog, so later retries do not show it again; only
     * the two paths that switch an installed theme reset it to false.
     */
    private boolean activationPending;
    /**
     * While this subscription is live, a download is being observed and showDownloadSheet refuses
     * to start another one.
     */
    private Disposable downloadDisposable;
    private VideoCarouselViewModel viewModel;
    private CountDownTimer adTimer;
    private FirebaseAnalytics analytics;
    private VideoCarouselAdapter adapter;
    private Kohii kohii;
    private ThemeAttrib selectedTheme;
    private DiscreteScrollView carousel;
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * ThemeAttrib list in the same order as the adapter's items, so a carousel position indexes
     * both; loadInitialThemes replaces it and appendThemes extends it.
     */
    private List themes = new ArrayList();
    /**
     * Carousel position currently selected; -1 until the first item-changed callback, which always
     * differs from any real position.
     */
    private int currentPosition = -1;
    /**
     * Position whose native ad request was last started; refreshNativeAd starts no new request
     * while the selection stays on it.
     */
    private int lastLoadedPosition = -1;
    private boolean loadingMore = false;
    /**
     * Page index sent to the keyboards API; it is raised before each request and lowered again
     * when the page comes back empty or the request is disposed.
     */
    private int pageNumber = 0;
    private ViewGroup nativeAdContainer;
    private TextView downloadButton;
    private boolean useFullWidthAd = false;
    /**
     * Ad layout and corner radius used by displayNativeAd and tintCallToAction; only the
     * FULL_WIDTH ad style changes the radius, to 8 dp.
     */
    private int adLayoutRes = R.layout.admob_native_carousel_rounded_corners_ad_label_no_bg;
    private int cornerRadiusDp = 30;
    /**
     * True when the top bar colour setting is AUTOCOLOR; tintCallToAction then paints the toolbar
     * with the same colour as the ad button.
     */
    private boolean toolbarTinted = false;
    private final InputMethodChangedReceiver inputMethodReceiver = new InputMethodChangedReceiver();
    private TextView adLabel;
    /**
     * Palette from the selected theme's preview image, stored by storePalette when the ad and
     * palette streams both emit; read by tintCallToAction.
     */
    private Palette palette;
    private ImageView backButton;
    private TextView titleView;
    private View toolbar;
    /**
     * Called when "Apply kb" button is pressed.
     */
    private final View.OnClickListener applyClickListener = new View.OnClickListener() {
        // Wrapper so the listener can post the outer picker method with postDelayed.
        private void showPicker() {
            showInputMethodPicker();
        }

        // Analytics are logged on every tap, even when no theme is selected. With local-disk
        // themes the keyboard must be both enabled and selected before anything is applied;
        // otherwise exactly one prompt is shown and the method returns. Paired or store themes
        // skip those checks completely.
        @Override
        public void onClick(View view) {

            // firebase event
            Bundle eventData = new Bundle();
            eventData.putString("label", "apply_kb");
            analytics.logEvent("buttonClick", eventData);

            analytics.logEvent("Carousel_Keyboard_Apply_Click", eventData);

            if (selectedTheme == null) {
                return;
            }

            if (Config.THEMES_FROM_LOCAL_DISK.isEnabled()) {

                if (!ActivationStep.isKeyboardEnabled(getContext()) || !ActivationStep.isKeyboardSelected(getContext())) {

                    // The activation sheet, when enabled, replaces both the activation dialog and
                    // the picker, and it does not set pendingPackageName.
                    if (AdConfigHelper.isActivateKeyboardSheetEnabled()) {
                        ActivateKeyboardBSD.newInstance(selectedTheme.getPackageName()).show(getChildFragmentManager(), "ActivateKeyboardBSD");

                    } else if (!ActivationStep.isKeyboardEnabled(requireContext())) {
                        // Remembered so that onResume or the InputMethodChanged event can continue
                        // the apply once activation is done.
                        pendingPackageName = selectedTheme.getPackageName();
                        // keyboard activation required
                        ActivationDialogFragment.newInstance(true)
                                .show(getChildFragmentManager(), "ActivationDialog");
                    } else if (!ActivationStep.isKeyboardSelected(requireContext())) {
                        pendingPackageName = selectedTheme.getPackageName();
                        // IME selection required
                        handler.postDelayed(this::showPicker, 400);
                    }

                    return;
                }
                // With unlock-apply enabled, the sheet takes over both the switch and the
                // download; onResume and the input method event also leave pending themes to it.
                if (AdConfigHelper.isUnlockApplyEnabled()) {
                    UnlockApplyKeyboardBSD.newInstance(selectedTheme.getPackageName()).show(getChildFragmentManager(), "UnlockApplyKeyboardBSD");
                } else {
                    // An installed theme is switched at once; otherwise the download sheet starts,
                    // and it applies automatically after success only when the fragment was opened
                    // with the apply argument.
                    if (isThemeInstalled(selectedTheme.getPackageName())) {
                        activationPending = false;
                        switchTheme(selectedTheme.getPackageName());
                    } else {
                        showDownloadSheet(selectedTheme.getPackageName(), shouldApplyKeyboard());
                    }
                }
            } else {
                // A paired theme comes from ConfigResponse in loadInitialThemes and is applied
                // with its preview video; any other theme opens its package or store page.
                if (selectedTheme.isPaired) {
                    Main.applyThemeWithDefaults(getActivity(), selectedTheme.shortname, selectedTheme.previewVideo);
                } else {
                    Main.openPackageOrStore(getContext(), selectedTheme.shortname);
                }
            }
        }
    };
    /**
     * Carousel position (boxed Integer) to load state reported by the adapter through
     * onResourceLoaded; a missing key means that item has not reported yet.
     */
    private HashMap loadStates = new HashMap();
    private Disposable adDisposable;
    /**
     * System identity hash of the last native ad drawn; -1 before the first one.
     */
    private int lastAdIdentity = -1;

    /**
     * Requires selectedTheme to be non-null. The label depends on install state for local-disk
     * themes and on isPaired otherwise; the ad label is shown only for unpaired store themes.
     * Because && binds tighter than ||, position 0 always shows the button, while any other
     * position needs a recorded state other than Error. For example, position 3 with no entry in
     * loadStates hides it.
     */
    private void updateDownloadButton() {
        if (Config.THEMES_FROM_LOCAL_DISK.isEnabled()) {
            if (isThemeInstalled(selectedTheme.getPackageName())) {
                downloadButton.setText(R.string.apply);
            } else {
                downloadButton.setText(R.string.download);
            }
            if (adLabel != null) adLabel.setVisibility(View.GONE);
        } else {
            if (selectedTheme.isPaired) {
                downloadButton.setText(R.string.apply);
                if (adLabel != null) adLabel.setVisibility(View.GONE);
            } else  {
                downloadButton.setText(R.string.download);
                if (adLabel != null) adLabel.setVisibility(View.VISIBLE);
            }
        }

        ResourceLoadedState state = (ResourceLoadedState) loadStates.get(currentPosition);
        if (currentPosition==0 || state != null && state != ResourceLoadedState.Error)
            downloadButton.setVisibility(View.VISIBLE);
        else
            downloadButton.setVisibility(View.GONE);
    }

    /**
     * Load themes from themes list
     */
    private void loadCarouselItems(List themes) {

        if (themes == null || themes.isEmpty()) return;

        List items = new ArrayList(themes.size());
        for (ThemeAttrib theme : (List<ThemeAttrib>) themes) {
            items.add(VideoCarouselItem.from(getContext(), theme));

        }

        // preload next images
        if (items.size() > 0)
            Picasso.get().load(((VideoCarouselItem) items.get(0)).getPreviewImageUrl()).priority(Picasso.Priority.HIGH).fetch();

        if (items.size() > 1)
            Picasso.get().load(((VideoCarouselItem) items.get(1)).getPreviewImageUrl()).priority(Picasso.Priority.NORMAL).fetch();

        if (items.size() > 2)
            Picasso.get().load(((VideoCarouselItem) items.get(2)).getPreviewImageUrl()).priority(Picasso.Priority.NORMAL).fetch();


        adapter.setItems(items);
    }

    /**
     * Show picker to choose keyboard.
     */
    private void showInputMethodPicker() {
        Context context = requireContext();
        ActivationStep step = ActivationStep.getStep(context);
        if (!ActivationStep.STEP2.equals(step)) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showInputMethodPicker();
    }

    /**
     * Starts the ad countdown.
     */
    private void startAdCountdown(int impressionCount) {
        // Native ad refresh interval from remote config; the impression count passed in is the
        // value read in displayNativeAd when the ad was drawn.
        long adCountdownMillis = AdConfigHelper.getNativeAdRefreshMillis();

        // Only one countdown runs at a time; a new ad display restarts it, and onPause cancels it.
        if (adTimer != null)
            adTimer.cancel();

        // onTick does nothing. Only onFinish matters, after the native ad refresh time has elapsed.
        adTimer = new CountDownTimer(adCountdownMillis, 100) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {

                // The counter value is captured when the countdown starts. onFinish only reloads
                // the native ad if that value met the threshold.
                if (impressionCount >= AdConfigHelper.getMinImpressionsForRefresh()) {
                    MainAdsLoader.getInstance(getContext()).getNativeLoader().reload();
                }
            }
        }.start();
    }

    /**
     * Activate given keyboard and select it.
     */
    private void switchTheme(String packageName) {
        applyTheme(packageName, true);
    }

    /**
     * Runs the steps in a fixed order: keyboard enabled, then keyboard selected, then theme
     * change. Each missing step stores packageName as pending and returns, so the apply continues
     * later from onResume or an event. With activate false the method only runs the checks.
     */
    private void applyTheme(String packageName, boolean activate) {
        if (getContext() == null || !isAdded()) {
            return;
        }


        // Marks the apply as started before any early return, so the mark is written even when
        // activation is still missing.
        ThemeSettings.markApplyStarted(requireContext());
        pendingPackageName = "";

        // check if our keyboard is activated.
        if (!ActivationStep.isKeyboardEnabled(getContext())) {
            pendingPackageName = packageName;
            if (!isAdded() || isDetached() || isStateSaved()) {
                Log.d(TAG, "switchTheme > fragment not attached. Skipping activation.");
                FirebaseCrashlytics.getInstance().log("switchTheme > fragment not attached. Skipping activation.");
                return;
            }
            Fragment f = getChildFragmentManager().findFragmentByTag("ActivationDialog");
            // The activation dialog is shown once until a new apply click clears activationPending,
            // and not while a dialog with that tag exists, which prevents stacking duplicates.
            if (activationPending || f != null) {
                return;
            }
            activationPending = true;
            ActivationDialogFragment.newInstance(true)
                    .show(getChildFragmentManager(), "ActivationDialog");
            return;
        }

        // check if our keyboard is selected as a default keyboard
        if (!ActivationStep.isKeyboardSelected(requireContext())) {
            pendingPackageName = packageName;
            // The picker opens after 400 ms. showInputMethodPicker does nothing unless the
            // activation step is STEP2.
            handler.postDelayed(this::showInputMethodPicker, 400);
            return;
        }

        // keyboard is activated, continue with theme activation
        if (!activate) return;

        // show progressbar until keyboard is activated
        new ApplyKeyboardWaitDialog().show(getChildFragmentManager(), "ApplyKeyboardWaitDialog");

        // update keyboard content
        downloadHelper.setCurrentTheme(packageName);
        // The wait dialog stays up while ThemeDownloadHelper switches the current theme; after
        // 3800 ms finishApply closes it and opens the preview 100 ms later.
        handler.postDelayed(() -> finishApply(packageName), 3800);
    }

    /**
     * Removes the native ad when ads are disabled.
     */
    private boolean hideNativeAdIfNeeded() {
        boolean skipAds = false;

        try {

            if (ThemeSettings.hasReachedNativeAdClickLimit(getContext()) && viewModel.isNativeAdClicked())
                    skipAds = true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (skipAds && nativeAdContainer != null) {
            nativeAdContainer.removeAllViews();
            nativeAdContainer.setVisibility(View.INVISIBLE);
        }

        return skipAds;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = requireContext();

        // The view model belongs to the activity, so its native ad state is shared with other
        // fragments in the same activity and survives this fragment's view.
        viewModel = new ViewModelProvider(requireActivity()).get(VideoCarouselViewModel.class);
        kohii = Kohii.get(this);
        analytics = FirebaseAnalytics.getInstance(context);
        downloadHelper = new ThemeDownloadHelper(context);

        // Activity result callbacks have to be registered before the fragment is started, so the
        // launcher is created here and used later by openPreview.
        previewLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onPreviewResult(context, result));
    }

    /**
     * An empty or null page undoes the increment made in onItemSelected, so the next time the last
     * item is reached the same page is requested again.
     */
    private void appendThemes(List themes) {
        if (themes == null || themes.size()==0){
            pageNumber--;
            return;
        }

        this.themes.addAll(themes);

        if (adapter != null) {
            // if adapter is not initialized we have to wait
            loadCarouselItems(this.themes);

            // The item list is rebuilt from scratch, so the carousel is moved back to the item
            // that was selected.
            carousel.scrollToPosition(currentPosition);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_videocarousel_keyboards, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Subscribe
    public void onDownloadEvent(DialogDissmisedEvent event) {
        // Refreshes the button only when the dismissed dialog's package maps to the selected
        // theme's shortname; events for other themes are ignored.
        if (event == null ||
                StringUtils.isEmpty(event.packageName) ||
                selectedTheme == null ||
                !Utility.getShortnameFromPackage(event.packageName).equals(selectedTheme.shortname))
            return;

        updateDownloadButton();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (adTimer != null) adTimer.cancel();
        // Clearing disposables cancels an in-flight page request, whose doOnDispose then rolls
        // pageNumber back and clears loadingMore.
        if (disposables != null) disposables.clear();

        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // so the failure is logged instead of crashing the pause.
        try {
            requireContext().unregisterReceiver(inputMethodReceiver);

        } catch (Exception e) {
            FirebaseHelper.logException(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // listener to default keyboard changing
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_INPUT_METHOD_CHANGED);
        // ACTION_INPUT_METHOD_CHANGED comes from the system, so the receiver needs no export flag
        // (the served androidx core predates ContextCompat.registerReceiver). onPause unregisters it.
        requireContext().registerReceiver(inputMethodReceiver, filter);

        // Continues an apply interrupted by activation or IME selection, for example after the
        // user comes back from system settings; the unlock-apply sheet handles that case itself.
        if (StringUtils.isNotEmpty(pendingPackageName) && !AdConfigHelper.isUnlockApplyEnabled()) {
            switchTheme(pendingPackageName);
        }

        // Re-checks the ad click limit each time the screen comes back.
        hideNativeAdIfNeeded();

        Profiler.getInstance().log("Keyboard Carousel");

        ThemeSettings.setCurrVisibleScreen(getContext(), "kb_carousel");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Bus events arrive only between onStart and onStop; the apply steps they trigger
        // therefore do not run while the fragment is stopped.
        GlobalEventBus.register(this);
    }

    @Override
    public void onStop() {
        GlobalEventBus.unregister(this);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        adLabel = view.findViewById(R.id.ad_label);
        carousel = view.findViewById(R.id.carousel);
        toolbar = view.findViewById(R.id.toolbar);
        titleView = view.findViewById(R.id.title);
        backButton = view.findViewById(R.id.back);
        adapter = new VideoCarouselAdapter(
                getContext(),
                R.layout.item_videocarousel_keyboard,
                kohii,
                true,
                this
        );

        carousel.setOrientation(DSVOrientation.HORIZONTAL);
        // Keeps one neighbour on each side laid out, so adjacent themes stay partly visible and
        // their videos can load early.
        carousel.setOffscreenItems(1);
        carousel.setOverScrollEnabled(true);
        // The centred item is drawn at full size and neighbours at 90%, scaled around their
        // centre.
        carousel.setItemTransformer(
                new ScaleTransformer.Builder()
                        .setMaxScale(1f)
                        .setMinScale(0.9f)
                        .setPivotX(Pivot.X.CENTER)
                        .setPivotY(Pivot.Y.CENTER)
                        .build()
        );

        carousel.setAdapter(adapter);
        // Selection changes drive the rest of the screen through onItemSelected: the selected
        // theme, paging, button state and native ad.
        carousel.addOnItemChangedListener(this::onItemSelected);

        // load native ad
        nativeAdContainer = view.findViewById(R.id.wallpaper_native_ad_container);

        // click on "apply keyboard" button
        downloadButton = view.findViewById(R.id.wallpaper_download);
        // throttleFirst lets the first tap in any one-second window through and drops the rest, so
        // one burst of taps starts one ad or apply flow.
        RxView.clicks(downloadButton)
                .throttleFirst(1000, TimeUnit.MILLISECONDS) // prevent multiples clicks
                .subscribe(o -> onDownloadTapped(o));

        // register the carousel with kohii
        kohii.register(this).addBucket(carousel);

        loadInitialThemes();

        ThemeAttrib scrollTo = getScrollTargetTheme();
        // Finds the requested theme by shortname. When the loop ends without a match, index equals
        // themes.size(); for example with 5 themes and no match, index is 5 and the theme is put
        // first and the items rebuilt. Otherwise the carousel scrolls to it.
        if (scrollTo != null && StringUtils.isNotEmpty(scrollTo.shortname)){
            int index;
            for (index = 0; index < themes.size() ; index++){
                if (((ThemeAttrib)themes.get(index)).shortname.equals(scrollTo.shortname)){
                    // theme is already in the list
                    break;
                }
            }
            if (index >= themes.size()) {
                // theme is not in the list, adding
                themes.add(0, scrollTo);
                loadCarouselItems(themes);
            } else {
                // moving to the theme
                carousel.scrollToPosition(index);
            }
        }

        Bundle eventData = new Bundle();
        eventData.putString("Screen", "Customization");
        analytics.logEvent("Show_Screen", eventData);

        // Sets the initial button colours from the configured style; tintCallToAction later gives
        // the ad's own button a palette colour.
        switch (AdConfigHelper.getCtaButtonStyle()){

            case WHITE:
                downloadButton.setTextColor(getResources().getColor(R.color.black_565656));
                downloadButton.setBackgroundColor(getResources().getColor(R.color.white));
                break;
            case TRANSPARENT:
                downloadButton.setTextColor(getResources().getColor(R.color.black_565656));
                downloadButton.setBackgroundColor(getResources().getColor(R.color.white_FAFAFA));
                break;
            case BLUE:
                downloadButton.setTextColor(getResources().getColor(R.color.white));
                downloadButton.setBackgroundColor(getResources().getColor(R.color.cta_blue));
                break;
        }

        boolean tintTopbar = AdConfigHelper.getTopbarColor() == AdConfigHelper.TopbarColor.AUTOCOLOR;


        // The toolbar starts with black text and icon; tintCallToAction switches them to white
        // only when the toolbar is tinted.
        titleView.setTextColor(getResources().getColor(R.color.black));
        ImageViewCompat.setImageTintList(backButton, ColorStateList.valueOf(getResources().getColor(R.color.black)));
        backButton.setOnClickListener(this::onBackClicked);

        if (tintTopbar) {
            toolbar.setBackgroundColor(getResources().getColor(R.color.white_FAFAFA));
            toolbarTinted = true;
        }

        // The flag is saved before the sheet is shown, so the automatic activation sheet appears
        // at most once per install, and only while the keyboard is not enabled or not selected.
        if (AdConfigHelper.shouldShowActivateDialog() && !ThemeSettings.isActivateKbDisplayed(getContext())) {
            // if rules are satisfied and keyboard is not activated show activation screen immediately
            if(!ActivationStep.isKeyboardEnabled(getContext()) || !ActivationStep.isKeyboardSelected(getContext())) {
                ThemeSettings.setActivateKbDisplayed(getContext());
                ActivateKeyboardBSD.newInstance(null).show(getChildFragmentManager(), "ActivateKeyboardBSD");
            }
        }

        // add back pressed handler (ad back handling)
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // show ad when back button is pressed
                MainAdsLoader loader = MainAdsLoader.getInstance(getContext());

                FsAdConfig adConfig = AdConfigHelper.getAdConfig().getBackCarouselAdConfig();
                // Without a config, past the applied-keyboards threshold, or when the config
                // declines, the back press goes through without an ad.
                if (adConfig == null || hasExceededAdThreshold() || !adConfig.showAd(requireContext())) {
                    setEnabled(false);
                    requireActivity().onBackPressed();
                    return;
                }

                // When an interstitial is ready, the back press waits; onBackAdFinished completes
                // it once the ad reports CLOSED.
                if (loader.isInterstitialReady()) {
                    LiveData adResultData = loader.getInterstitialLoader().getStatusLiveData();
                    adResultData.observe(getViewLifecycleOwner(), adStatus -> onBackAdFinished(adResultData, (AdStatus) adStatus));
                    // show ad
                    ThemeSettings.setCurrInterstPlace(getContext(), "kb_carousel");
                    loader.getInterstitialLoader().show(getActivity());
                    UserSettings.updateInterstitialTimestamp(getContext());
                    // block close until ad is closed
                    return;
                }

                // No ad is ready, so one is requested for later while this back press goes through
                // at once.
                if (!loader.isInterstitialLoading()){
                    UserSettings.updateInterstitialTimestamp(getContext());
                    // preload back press ad
                    loader.loadInterstitial();
                }

                setEnabled(false);
                requireActivity().onBackPressed();
            }

            // Statuses other than CLOSED are ignored; removing the observers stops later status
            // changes from sending a second back press.
            private void onBackAdFinished(LiveData adResultData, AdStatus adStatus) {
                if (adStatus != AdStatus.CLOSED) return;
                adResultData.removeObservers(getViewLifecycleOwner());
                setEnabled(false);
                requireActivity().onBackPressed();
            }
        });
    }

    private void onBackClicked(View view) {
        // Goes through the activity's back dispatcher, so the back-ad callback above also handles
        // toolbar taps.
        getActivity().onBackPressed();
    }

    /**
     * Call when carousel scrolled.
     */
    private void onItemSelected(RecyclerView.ViewHolder holder, int pos) {

        if (currentPosition == pos) return;

        currentPosition = pos;

        switch (AdConfigHelper.getNativeAdStyle()){

            case FULL_WIDTH:
                useFullWidthAd = true;
                nativeAdContainer.setPadding(0,0,0,0);
                adLayoutRes = R.layout.admob_native_carousel_full_width_ad_label_no_bg;
                cornerRadiusDp = 8;
                break;

            case ROUNDED_CORNERS:
                // 20 dp of side padding is converted to pixels for the rounded-corner ad
                // container.
                int carouselRoundedAdSidePaddingDp = 20;
                int padding = (int) ResolutionUtils.dpToPx(getContext(), carouselRoundedAdSidePaddingDp);
                nativeAdContainer.setPadding(padding, 0, padding, 0);
                adLayoutRes = R.layout.admob_native_carousel_rounded_corners_ad_label_no_bg;
                break;
        }


        if (pos < themes.size()) {
            selectedTheme = (ThemeAttrib) themes.get(pos);

            // Only landing on the last item requests the next page. loadingMore blocks a second
            // request while one is in flight, and doOnTerminate clears it on success or error;
            // doOnDispose, when onPause cancels the request, clears it and undoes the increment.
            if (pos == themes.size() -1 && !loadingMore) {
                // we reached the end of the carousel
                pageNumber++;
                loadingMore = true;
                loadMoreThemes();
            }

            // Button and ad are refreshed together because both depend on the load state of the
            // new position.
            updateDownloadButton();

            refreshNativeAd();

            Bundle eventData = new Bundle();
            eventData.putString("kb", selectedTheme.shortname);
            analytics.logEvent("Carousel_Item_Selected", eventData);
            analytics.logEvent("Carousel_Keyboard_Selected", eventData);
            if (Utility.isSingularEnabled(requireContext()))
                Singular.event("KB_Carousel_Slide");
        }
    }

    /**
     * True once the user has applied at least as many keyboards as the configured threshold; for
     * example 3 applied with a threshold of 3 gives true, and no CTA or back interstitial is
     * shown.
     */
    private boolean hasExceededAdThreshold() {
        int appliedKeyboards = ThemeSettings.getAppliedKeyboardsCount(getContext());
        int keyboardThreshold  = AdConfigHelper.getKeyboardThreshold();
        return appliedKeyboards >= keyboardThreshold;
    }

    @Override
    public void onResourceLoaded(final int position, ResourceLoadedState state) {
        // The state is recorded before the context check, so a report that arrives while the
        // fragment is detached still counts when the position is selected later.
        loadStates.put(position, state);
        if (getContext() == null) return;
        if (currentPosition == position) {
            // if currently selected item is loaded refresh ad
            refreshNativeAd();
        }
    }

    /**
     * Event is fired when default keyboard is changed.
     */
    @Subscribe
    public void on(ActivationStep.InputMethodChanged e){
        // if keyboard was pending, activate it.
        if (StringUtils.isEmpty(pendingPackageName))
            return;

        // Continues only once this keyboard is the default; a change to another keyboard leaves
        // the pending theme waiting.
        if (!ActivationStep.isKeyboardSelected(getContext()))
            return;

        if (AdConfigHelper.isUnlockApplyEnabled()){
            return;
        }

        switchTheme(pendingPackageName);
    }

    /**
     * Called when the download button is tapped.
     */
    private void onDownloadTapped(Object item) {
        // The emitted click value is ignored; every throttled tap goes to the same handler.
        onDownloadPressed();
    }

    /**
     * Return theme item which scroll target.
     */
    private ThemeAttrib getScrollTargetTheme(){
        if (getArguments() == null) return null;

        // The scroll target is passed as a Serializable ThemeAttrib under this key; without
        // arguments there is no target.
        return (ThemeAttrib) getArguments().getSerializable("extra_scroll_to_item");
    }

    /**
     * button click handler
     */
    private void onDownloadPressed() {
        // show ad first
        MainAdsLoader loader = MainAdsLoader.getInstance(getContext());

        FsAdConfig adConfig = AdConfigHelper.getAdConfig().getCarouselCtaClickAdConfig();
        // The interstitial is used only when a CTA ad config exists, the threshold is not exceeded
        // and the config allows it. A ready ad is shown and the apply waits for it to close;
        // otherwise an ad is preloaded when none is loading and the apply runs at once.
        if (adConfig != null && !hasExceededAdThreshold() && adConfig.showAd(requireContext())) {

            if (loader.isInterstitialReady()) {
                LiveData adResultData = loader.getInterstitialLoader().getStatusLiveData();
                adResultData.observe(getViewLifecycleOwner(), adStatus -> onAdFinished(adResultData, (AdStatus) adStatus));
                // show ad
                ThemeSettings.setCurrInterstPlace(getContext(), "kb_carousel");
                loader.getInterstitialLoader().show(getActivity());
                UserSettings.updateInterstitialTimestamp(getContext());
                // wait until ad is closed
                return;

            } else if (!loader.isInterstitialLoading()){
                // preload an ad if it is not loading yet.
                UserSettings.updateInterstitialTimestamp(getContext());
                loader.loadInterstitial();
            }
        }

        performApplyClick();
    }

    private void performApplyClick() {
        // The button is passed only as the view argument; the listener reads the selected theme,
        // not the view.
        applyClickListener.onClick(downloadButton);
    }

    /**
     * Called when ad is closed.
     */
    private void onAdFinished(LiveData adResultData, AdStatus adStatus) {
        // Only the CLOSED status resumes the apply; the observer is removed first so one ad
        // triggers one apply.
        if (adStatus != AdStatus.CLOSED) return;
        adResultData.removeObservers(getViewLifecycleOwner());

        // delay the click, ad is just closed.
        new Handler(Looper.getMainLooper()).postDelayed(this::performDownloadClick, 500);
    }

    private void performDownloadClick() {
        applyClickListener.onClick(downloadButton);
    }

    /**
     * Colors CTA button. Called on ad loaded.
     */
    private void tintCallToAction(View button) {
        // Picks the first available swatch from the stored palette: vibrant, then dark vibrant,
        // then dominant, and falls back to the app's CTA colour when there is no palette or no
        // swatch. The colour becomes a rounded background whose radius is cornerRadiusDp: 30 dp by
        // default and 8 dp for full-width ads.
        if (button == null) return;

        Context context = getContext();
        if (context == null) return;

        int bgColorInt;
        Palette p = this.palette;

        Palette.Swatch swatch = null;

        if (p != null) {
            swatch = p.getVibrantSwatch();
            if (swatch==null)
                swatch = p.getDarkVibrantSwatch();
            if (swatch == null)
                swatch = p.getDominantSwatch();
        }

        if (swatch == null) {
            bgColorInt = ContextCompat.getColor(context, R.color.detail_native_cta);
        } else {
            bgColorInt = swatch.getRgb();
        }

        StateListDrawable stateListDrawable = new StateListDrawable();

        PaintDrawable drawable = new PaintDrawable(bgColorInt);
        drawable.setCornerRadius(ResolutionUtils.dpToPx(context, cornerRadiusDp));
        // An empty state set matches every state, so this single drawable is used whether the
        // button is pressed or not.
        stateListDrawable.addState(new int[] {},
                drawable);
        button.setBackground(stateListDrawable);

        // The toolbar takes the same colour only when AUTOCOLOR was configured and the toolbar
        // view exists.
        if (!toolbarTinted || toolbar == null)
            return;

        toolbar.setBackground(new PaintDrawable(bgColorInt));
        titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        ImageViewCompat.setImageTintList(backButton, ColorStateList.valueOf(getResources().getColor(R.color.white)));
    }

    /**
     * Requests an ad only when ads are not blocked, the selected item reported a state other than
     * Error, and this position has not already started a request. For example, moving from 2 to 3
     * and back to 2 requests again for 2, while repeated load reports for 2 do not.
     */
    private void refreshNativeAd() {

        if (hideNativeAdIfNeeded())
            return;

        ResourceLoadedState state = (ResourceLoadedState) loadStates.get(currentPosition);

        if (state == null) {
            // theme video is not loaded yet.
            // ad won't be loaded until theme is loaded.
            nativeAdContainer.setVisibility(View.INVISIBLE);
            return;
        }

        if (state == ResourceLoadedState.Error) {
            // theme failed to load, no native ad shown
            nativeAdContainer.setVisibility(View.INVISIBLE);
            return;
        }

        if (currentPosition == lastLoadedPosition) {
            // ad for current theme is already loaded
            return;
        }

        // Set before the request, so a failed request is not repeated for this position until
        // another position has loaded.
        lastLoadedPosition = currentPosition;

        // Cancels a request for a previous position so its result cannot be drawn over the current
        // one.
        if (adDisposable != null && !adDisposable.isDisposed())
            adDisposable.dispose();

        // zip waits for both the ad and the palette; the palette is stored first so
        // tintCallToAction can use it while the ad is drawn. The subscription ends on ON_STOP.
        adDisposable = ((ObservableSubscribeProxy) Observable.zip(
                getCarouselSource(),
                loadPreviewPalette().toObservable(),
                (s, p) -> storePalette((NativeAdResultAdmobUnified) s, (Palette) p)
        )
                .as(AutoDispose.autoDisposable(
                        AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_STOP)
                )))
                .subscribe(result -> displayNativeResult((NativeAdResult) result),
                        throwable -> logAdError((Throwable) throwable));
    }

    private NativeAdResultAdmobUnified storePalette(NativeAdResultAdmobUnified r, Palette p) {
        this.palette = p;
        return r;
    }

    /**
     * Error results are dropped. The load state is checked again at delivery time for whatever
     * position is selected then, and only AdMob unified ads are drawn.
     */
    private void displayNativeResult(NativeAdResult nativeAdResult) {

        Log.d(TAG, "displayNative");

        if (nativeAdResult.isError()) {
            // ad failed to load
            Log.d(TAG, "displayNative - error. Skipping.");
            return;
        }

        ResourceLoadedState state = (ResourceLoadedState) loadStates.get(currentPosition);
        if (state == null || state == ResourceLoadedState.Error) return;

        if (nativeAdResult.isAdmobUnified()) {
            displayNativeAd(((NativeAdResultAdmobUnified) nativeAdResult).nativeAd);
        }

    }

    private static void logAdError(Throwable throwable) {
        Log.e(TAG, "loadAndDisplayAd", throwable);
    }

    /**
     * Builds the palette from the fetched preview bitmap, passing PreviewPalette a fixed colour
     * parsed from the hex string.
     */
    private static SingleSource createPaletteSource(Bitmap bitmap) {
        return PreviewPalette.fromBitmap(bitmap, Color.parseColor("#42a847"));
    }

    /**
     * Fetches the selected theme's preview through Picasso, with the subscription made on the main
     * thread, then turns the bitmap into a Palette; getPreviewImageUrl supplies a drawable
     * resource name when there is no preview URL.
     */
    private Single loadPreviewPalette() {
        Picasso picasso = Picasso.get();
        PreviewFetcherSingle.Builder builder = PreviewFetcherSingle.builder().picasso(picasso);
        builder.resourceName(getPreviewImageUrl());

        return Single.create(builder.build())
                .subscribeOn(AndroidSchedulers.mainThread())
                .flatMap(KeyboardsCarouselFragment::createPaletteSource);
    }

    /**
     * Fetches the current pageNumber on the IO scheduler and delivers to appendThemes on the main
     * thread. Being in disposables, the request is cancelled by onPause; errors are only printed.
     */
    private void loadMoreThemes() {
        String themeType = ThemeUtils.getContentType();

        disposables.add(WThemeApi
                .getInstance()
                .getKeyboards(themeType, pageNumber)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate(this::clearLoadingFlag)
                .doOnDispose(this::cancelLoadingMore)
                .subscribe(this::appendThemes, Throwable::printStackTrace)
        );
    }

    /**
     * Runs on success and on error, so the next arrival at the last item can request a page again.
     */
    private void clearLoadingFlag() {
        loadingMore = false;
    }

    /**
     * Runs only on disposal, so the cancelled page is requested again later.
     */
    private void cancelLoadingMore() {
        pageNumber--;
        loadingMore = false;
    }

    /**
     * Uses the selected theme's preview URL when a context exists and the URL is non-empty;
     * otherwise the resource name of the bundled thumbnail, which the preview fetcher receives as
     * its resource name.
     */
    private String getPreviewImageUrl() {
        String url = selectedTheme != null ? selectedTheme.previewImage : null;
        if (getContext()!=null && StringUtils.isNotEmpty(url))
            return selectedTheme.previewImage;
        else
            return getResources().getResourceName(R.drawable.wallpaper_thumb);
    }

    /**
     * useFullWidthAd chooses the presenter with a body view. The tint runs after the view is
     * attached, using the palette stored by refreshNativeAd. The refresh countdown restarts after
     * every call, even when the same ad was not redrawn.
     */
    private void displayNativeAd(NativeAd ad) {
        if(AdConfigHelper.isSameAdSkipEnabled()){
            // identityHashCode tells whether this is the same NativeAd instance as last time. When
            // it is and the container still shows it, the view is not rebuilt. The initial value
            // -1 lets the first ad through.
            int identity = System.identityHashCode(ad);
            if (identity != lastAdIdentity || nativeAdContainer.getVisibility() != View.VISIBLE
                    || nativeAdContainer.getChildCount() == 0){
                AdmobNativePresenter p = new AdmobNativePresenter(getContext());
                AdmobNativePresenterWithBody p2 = new AdmobNativePresenterWithBody(getContext());
                View view;
                if (useFullWidthAd) view = p2.createAdView(ad, adLayoutRes, true);
                else view = p.createAdView(ad, adLayoutRes, true);

                nativeAdContainer.removeAllViews();
                nativeAdContainer.addView(view);
                nativeAdContainer.setVisibility(View.VISIBLE);
                tintCallToAction(view.findViewById(R.id.call_to_action));
                lastAdIdentity = identity;
            }
        } else{
            AdmobNativePresenter p = new AdmobNativePresenter(getContext());
            AdmobNativePresenterWithBody p2 = new AdmobNativePresenterWithBody(getContext());
            View view;
            if (useFullWidthAd) view = p2.createAdView(ad, adLayoutRes, true);
            else view = p.createAdView(ad, adLayoutRes, true);

            nativeAdContainer.removeAllViews();
            nativeAdContainer.addView(view);
            nativeAdContainer.setVisibility(View.VISIBLE);
            tintCallToAction(view.findViewById(R.id.call_to_action));
        }

        // The impression count is read now and fixed for this countdown; onFinish compares it with
        // the configured minimum.
        startAdCountdown(MainAdsLoader.getInstance(getContext()).getNativeLoader().getImpressionCount());
    }

    /**
     * Follows the same steps as the apply listener once activation is done: the unlock sheet when
     * enabled, otherwise switch an installed theme or download it. The download never applies
     * automatically from this path.
     */
    @Subscribe
    public void on(ActivationStep.NavigateToUnlockApplyTheme e){
        if (AdConfigHelper.isUnlockApplyEnabled()) {
            UnlockApplyKeyboardBSD.newInstance(e.packageName).show(getChildFragmentManager(), "UnlockApplyKeyboardBSD");
            return;
        }

        if (isThemeInstalled(e.packageName)) {
            activationPending = false;
            switchTheme(e.packageName);
        } else {
            showDownloadSheet(e.packageName, false);
        }
    }

    /**
     * Switches straight away; applyTheme still checks activation and selection first.
     */
    @Subscribe
    public void on(ActivationStep.SwitchTheme e){
        switchTheme(e.packageName);
    }

    /**
     * Opens the picker 400 ms after an activation step change, unless the activation sheet handles
     * it or the keyboard is already selected.
     */
    @Subscribe
    public void on(ActivationStepChangedEvent e){
        if (AdConfigHelper.isActivateKeyboardSheetEnabled() || ActivationStep.isKeyboardSelected(getContext()))
            return;

        handler.postDelayed(this::showInputMethodPicker, 400);
    }

    /**
     * Allows one download at a time. The sheet is shown before the download starts and receives
     * progress from the download observable. With automaticApply, a finished download re-runs the
     * apply click, which then finds the theme installed and switches to it.
     */
    private void showDownloadSheet(String packageName, boolean automaticApply) {

        if (downloadDisposable != null && !downloadDisposable.isDisposed())
            return;

        // Reads selectedTheme's preview for the sheet even when packageName comes from an event,
        // so selectedTheme must be non-null here.
        DownloadKeyboardBSD f = DownloadKeyboardBSD.newInstance(packageName, selectedTheme.previewImage);

        if (!isDetached())
            f.show(getChildFragmentManager(), "DownloadKeyboardBSD");

        downloadHelper.download(packageName, false);

        downloadDisposable = downloadHelper
                .observeDownload()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> onDownloadResult(f, automaticApply, result), error -> onDownloadError(error));
    }

    private void onDownloadResult(DownloadKeyboardBSD f, boolean automaticApply, ThemeDownloadHelper.Result result) {
        switch (result.status){

            // Disposing the subscription lets showDownloadSheet start another download. The sheet
            // is changed only while it is added and the state is not saved, because dismissing
            // after onSaveInstanceState throws.
            case SUCCESS:
                downloadDisposable.dispose();
                updateDownloadButton();
                if (f.isAdded() && !isStateSaved()) {
                    f.setProgress(100);
                    f.showDownloadComplete();
                    // show ad
                    if (AdConfigHelper.isDownloadSheetAdEnabled())
                        f.showAd();
                    else
                        f.dismiss();
                }

                // The 200 ms delay lets the button and sheet update before the apply listener runs
                // again.
                if (automaticApply) {
                    // theme downloaded, activating
                    handler.postDelayed(this::performDownloadClick, 200);
                }
                break;

            case IN_PROGRESS:
                if (f.isAdded()) {
                    f.setProgress(result.progress);
                }
                break;

            // The subscription is disposed so a retry can start; the toast is shown only while the
            // fragment is resumed.
            case ERROR:
                downloadDisposable.dispose();
                Log.e(TAG, "downloadThemeZip > error status");
                if (isResumed() && !isStateSaved())
                    Toast.makeText(getContext(), "Download error", Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * A stream error also frees the download slot, so the user can start the download again.
     */
    private void onDownloadError(Throwable e) {
        Log.e(TAG, "downloadThemeZip > error", e);
        downloadDisposable.dispose();
    }

    /**
     * Rebuilds the list: the paired keyboard from the saved config goes first when present, then
     * the saved default keyboards. The adapter is filled before any scroll target is placed.
     */
    private void loadInitialThemes() {
        themes = new ArrayList();

        ConfigResponse configResponse = ConfigResponse.load(getContext());

        if (!configResponse.isEmpty() && configResponse.hasPairedKeyboard()){
            ThemeAttrib paired = new ThemeAttrib();
            paired.shortname = configResponse.getShortname();
            paired.previewImage = configResponse.getPreviewImage();
            paired.previewVideo = configResponse.getPreviewVideo();
            paired.isPaired = true;
            themes.add(paired);
        }

        // load default list of themes
        List savedThemes = AppContentHelper.getInstance().getKeyboards(getContext());
        if (savedThemes != null && !savedThemes.isEmpty())
            themes.addAll(savedThemes);

        loadCarouselItems(themes);

        // apply the keyboard when requested by the arguments
        if (Config.THEMES_FROM_LOCAL_DISK.isEnabled() && shouldApplyKeyboard()) {
            // The 400 ms delay lets the carousel settle on its first item before the apply
            // listener reads selectedTheme.
            handler.postDelayed(this::performDeferredClick, 400);
        }
    }

    private void performDeferredClick() {
        applyClickListener.onClick(downloadButton);
    }

    private boolean shouldApplyKeyboard() {
        // Expects arguments to be set; the flag defaults to false when the key is absent.
        return getArguments().getBoolean(EXTRA_APPLY_KEYBOARD, false);
    }

    private boolean isThemeInstalled(String packageName) {
        return InstalledAppRepository.isInstalled(packageName);
    }

    private Observable getCarouselSource() {
        // The ad stream comes from the activity-scoped view model, so a loaded ad can be reused
        // across item changes.
        return viewModel.getNativeAd(true);
    }

    private void onPreviewResult(Context context, ActivityResult activityResult) {
        // The context captured in onCreate is used; nothing happens when no theme is selected.
        if (selectedTheme == null)
            return;
        Utility.onKeyboardPreviewClosed(context, getChildFragmentManager(), selectedTheme.shortname);
    }

    private void openPreview(String packageName) {
        // Launching is skipped when the fragment is not resumed, its state is saved or it is not
        // attached.
        if (!isResumed() || isStateSaved() || !isAdded() || isDetached())
            return;
        Intent intent = new Intent(requireContext(), KeyboardPreviewActivity.class);
        intent.putExtra("packageName", packageName);
        previewLauncher.launch(intent);
    }

    /**
     * Logs the shortname of the theme selected when the delay ends, not one derived from
     * packageName. The wait dialog is dismissed allowing state loss, and the preview opens 100 ms
     * later through openPreview's own guards.
     */
    private void finishApply(String packageName){

        Bundle bundle = new Bundle();
        bundle.putString("kb", selectedTheme.shortname);
        analytics.logEvent("Carousel_Keyboard_Applied", bundle);

        // The applied event is logged even if the fragment is removed by the time the delay ends.
        if (!isAdded()) {
            Log.d(TAG, "switchTheme > fragment not attached. Skipping keyboard preview.");
            FirebaseCrashlytics.getInstance().log("switchTheme > fragment not attached. Skipping keyboard preview.");
            return;
        }

        // close the wait dialog, then open the preview
        Fragment f = getChildFragmentManager().findFragmentByTag("ApplyKeyboardWaitDialog");
        if (f instanceof ApplyKeyboardWaitDialog)
            ((ApplyKeyboardWaitDialog)f).dismissAllowingStateLoss();

        handler.postDelayed(() -> openPreview(packageName), 100);
    }
}
