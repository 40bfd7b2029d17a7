/*
 * Runs VideoCarouselAdapter inside a small fragment that hosts it in a DiscreteScrollView and
 * registers that view as a Kohii bucket. It checks preview binding and the load states the adapter
 * reports through ResourceLoadedListener. Items are built from AppAttrib records whose URLs point
 * at the ContentServer started in setUp: one has no video, one names a file the server lacks, one
 * a real video. The fragment records each reported state by position, and the test scrolls the
 * carousel to change the centred item, then waits with settle for states to appear.
 */
package com.privolor.keyboard.theme.supercolor.videocarousel;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.livewallpaper.data.AppAttrib;
import com.privolor.server.ContentServer;
import com.squareup.picasso.PicassoProvider;
import com.yarolegovich.discretescrollview.DiscreteScrollView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import kohii.v1.exoplayer.Kohii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The carousel adapter in a fragment that registers it with Kohii, as the carousels do, against
 * the content server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCarouselAdapterTest {
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The server serves stubs/content, and pointAppAt directs the app at its URL.
        server = ContentServer.start(new File("stubs/content"));
        server.pointAppAt(app);
        // the host creates the providers of the manifest: Picasso's starts Picasso
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void bindsPreviewsAndReportsVideoLoadStates() throws Exception {
        CarouselFragment fragment = new CarouselFragment();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow runs onCreateView and onViewCreated synchronously, so the adapter and carousel
        // exist before setItems.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        fragment.adapter.setItems(Arrays.asList(
                item("previews/lw_aurora.png", null),
                item("previews/lw_lava.png", "videos/missing.mp4"),
                item("previews/lw_rain.png", "videos/preview.mp4")));
        // This waits until the first holder is laid out and Picasso has set its preview drawable.
        settle(() -> fragment.carousel.findViewHolderForAdapterPosition(0) != null
                && preview(fragment, 0).getDrawable() != null);
        // The first item has no video URL, and it reports Error.
        assertEquals(ResourceLoadedState.Error, fragment.states.get(0));

        // the centred item plays; the side ones wait
        fragment.carousel.scrollToPosition(1);
        settle(() -> fragment.states.containsKey(1));
        // A video URL the server does not have also ends in Error.
        assertEquals(ResourceLoadedState.Error, fragment.states.get(1));
        // Position 2 has reported nothing yet, because it is not the centred item.
        assertNull(fragment.states.get(2));

        fragment.carousel.scrollToPosition(2);
        settle(() -> fragment.states.containsKey(2));
        assertEquals(ResourceLoadedState.Loaded, fragment.states.get(2));
        // A loaded video hides the preview image.
        assertEquals(View.GONE, preview(fragment, 2).getVisibility());
    }

    private static ImageView preview(CarouselFragment fragment, int position) {
        // This throws if the holder at that position is not laid out; callers settle on it first.
        return fragment.carousel.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.previewImage);
    }

    /**
     * Unlike the settle in the fragment test, this one does not assert at the end, so each caller
     * checks the outcome itself.
     */
    private static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private VideoCarouselItem item(String preview, String video) {
        AppAttrib wallpaper = new AppAttrib();
        wallpaper.preview_img = server.getUrl() + preview;
        // A null video stays null instead of becoming the server URL with "null" appended.
        wallpaper.preview_video = video == null ? null : server.getUrl() + video;
        return VideoCarouselItem.from(RuntimeEnvironment.getApplication(), wallpaper);
    }

    /**
     * The fragment is a public static class so the fragment manager can re-create it through its
     * no-argument constructor.
     */
    public static class CarouselFragment extends Fragment implements ResourceLoadedListener {
        final Map<Integer, ResourceLoadedState> states = new HashMap<>();
        DiscreteScrollView carousel;
        VideoCarouselAdapter adapter;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The carousel itself is the fragment's root view, with no layout file.
            carousel = new DiscreteScrollView(requireContext());
            return carousel;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            Kohii kohii = Kohii.get(this);
            // The fragment passes itself as the ResourceLoadedListener, so the adapter's reports
            // land in states.
            adapter = new VideoCarouselAdapter(requireContext(), R.layout.item_videocarousel_wallpaper, kohii, false, this);
            carousel.setAdapter(adapter);
            // Registering the fragment with Kohii and adding the carousel as a bucket lets Kohii
            // choose which item in it plays.
            kohii.register(this).addBucket(carousel);
        }

        @Override
        public void onResourceLoaded(int position, ResourceLoadedState state) {
            // A later report for the same position replaces the earlier one.
            states.put(position, state);
        }
    }
}
