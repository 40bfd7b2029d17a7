/*
 * Exercises the dictionary language list against a local content server started from stubs/content
 * for each test and stopped after it. Helpers find a language row by its adapter position, read
 * its texts and fetch the Download or Cancel button of its button switcher; each lookup idles the
 * main looper first so adapter updates are laid out. Downloads run off the main thread, so waitFor
 * polls a condition while idling the looper until the result shows. One test swaps in a throttled
 * HttpServer to hold a download at 40 of 100 bytes across an activity recreation and then cancels
 * it. The h1000dp qualifier makes the screen tall enough that every row used is laid out as a
 * child of the list.
 */
package com.privolor.keyboard.ui.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.privolor.keyboard.inputmethod.dictionarypack.ButtonSwitcher;
import com.privolor.keyboard.inputmethod.dictionarypack.CommonPreferences;
import com.privolor.keyboard.inputmethod.dictionarypack.WordListPreference;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.settings.AppSettings;
import com.privolor.server.ContentServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The language list: downloading a dictionary from the content server, its progress and cancel,
 * selecting and deleting installed ones, and a language without a dictionary.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class DictionarySettingsActivityTest {
    // list positions: a header, then the languages of R.array.dictionary_locales
    private static final int ENGLISH = 1;
    /**
     * The positions follow the order of the locale array; position 4 is not used by these tests.
     */
    private static final int FRENCH = 2;
    private static final int GERMAN = 3;
    private static final int JAPANESE = 5;

    private Context app;
    /**
     * The common preferences that hold the selected language code and name, read and written
     * through CommonPreferences.
     */
    private SharedPreferences selected;
    /**
     * Started per test from the stubs folder; pointAppAt makes the app download from it unless a
     * test overrides the base URL.
     */
    private ContentServer server;
    /**
     * Set again by open and after a recreate, because a recreated activity has a new list view.
     */
    private ListView list;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        selected = CommonPreferences.getCommonPreferences(app);
        server = ContentServer.start(new File("stubs/content"));
        server.pointAppAt(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Runs the activity through setup so the list is laid out, and caches the list for the row
     * helpers.
     */
    private ActivityController<DictionarySettingsActivity> open() {
        ActivityController<DictionarySettingsActivity> controller =
                Robolectric.buildActivity(DictionarySettingsActivity.class).setup();
        list = controller.get().findViewById(R.id.language_list);
        return controller;
    }

    /**
     * getChildAt counts only the visible children, so the first visible position is subtracted;
     * for example, position 3 with row 0 at the top is child 3. Idling first applies pending
     * adapter changes.
     */
    private View row(int position) {
        ShadowLooper.idleMainLooper();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /**
     * The first child of the switcher is the button whose label changes between "Download" and
     * "Cancel".
     */
    private Button action(int position) {
        return (Button) ((ButtonSwitcher) row(position).findViewById(R.id.wordlist_button_switcher)).getChildAt(0);
    }

    /**
     * Polls up to 250 times, 20 ms apart, about five seconds in all, idling the main looper each
     * time so results posted from download threads reach the UI. The final assertion fails if the
     * condition never became true.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void downloadingADictionaryInstallsAndSelectsIt() throws Exception {
        open();
        assertEquals("English (United States)", text(ENGLISH, R.id.title));
        assertEquals("Tap to download", text(ENGLISH, R.id.summary));
        // Tapping a row reveals the action button of that row only; the French row keeps its
        // button hidden.
        row(ENGLISH).performClick();
        assertEquals("Download", action(ENGLISH).getText().toString());
        assertEquals(View.GONE, action(FRENCH).getVisibility());

        action(ENGLISH).performClick();
        File dictionary = new File(app.getFilesDir(), "en_US__main.dict");
        // The radio button appears only once the dictionary is installed, so its visibility marks
        // the end of the download.
        waitFor(() -> row(ENGLISH).findViewById(R.id.buttonLanguages).getVisibility() == View.VISIBLE);
        // The installed file must be a byte-for-byte copy of the stub served for en_US.
        assertArrayEquals(Files.readAllBytes(new File("stubs/content/res/dicts/en_US__main.dict").toPath()),
                Files.readAllBytes(dictionary.toPath()));
        RadioButton radio = row(ENGLISH).findViewById(R.id.buttonLanguages);
        assertEquals("English (United States)", radio.getText().toString());
        assertTrue(radio.isChecked());
        // A finished download also becomes the selected language, by code and by name.
        assertEquals("en_US", CommonPreferences.getSelectedLanguageCode(selected));
        assertEquals("English (United States)", CommonPreferences.getSelectedLanguageName(selected));
    }

    @Test
    public void aDownloadShowsItsProgressOnReopeningAndCancels() throws Exception {
        // Holds back the rest of the French response until the test releases it, so the download
        // stays in progress.
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free loopback port, which is read back for the base URL.
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/res/dicts/fr__main.dict", exchange -> {
            // A declared length of 100 with 40 bytes sent first leaves the client at 40 of 100,
            // which is the progress value waited for below.
            exchange.sendResponseHeaders(200, 100);
            OutputStream body = exchange.getResponseBody();
            body.write(new byte[40]);
            body.flush();
            // After release the other 60 bytes are sent; errors are ignored because the client may
            // already have dropped the connection on cancel.
            try {
                release.await();
                body.write(new byte[60]);
            } catch (InterruptedException | java.io.IOException ignored) {
            }
            exchange.close();
        });
        slow.start();
        try {
            // Points the base URL at the throttled server; commit writes it before the activity
            // opens and starts the download.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(AppSettings.PREF_KEY_BASE_URL,
                    "http://127.0.0.1:" + slow.getAddress().getPort() + "/").commit();
            ActivityController<DictionarySettingsActivity> controller = open();
            row(FRENCH).performClick();
            action(FRENCH).performClick();
            waitFor(() -> ((ProgressBar) row(FRENCH).findViewById(R.id.dictionary_line_progress_bar)).getProgress() == 40);

            // the download goes on in a new screen, which lists it with its progress
            controller.recreate();
            // The recreated activity must find the running download and show its progress in place
            // of the summary.
            list = controller.get().findViewById(R.id.language_list);
            ProgressBar progress = row(FRENCH).findViewById(R.id.dictionary_line_progress_bar);
            assertEquals(View.VISIBLE, progress.getVisibility());
            waitFor(() -> progress.getProgress() == 40);
            assertEquals(View.GONE, row(FRENCH).findViewById(R.id.summary).getVisibility());

            row(FRENCH).performClick();
            assertEquals("Cancel", action(FRENCH).getText().toString());
            // Cancelling switches the label back to "Download" at once, before the server is
            // released.
            action(FRENCH).performClick();
            release.countDown();
            assertEquals("Download", action(FRENCH).getText().toString());
            assertEquals("Tap to download", text(FRENCH, R.id.summary));
            // The partial download file is named after the client id and the word list id; its
            // removal is awaited because cleanup runs asynchronously.
            File partial = WordListPreference.getPartialFile(app, app.getString(R.string.dictionary_pack_client_id), "fr__main");
            waitFor(() -> !partial.exists());
            assertFalse(new File(app.getFilesDir(), "fr__main.dict").exists());
        } finally {
            // Releasing again in finally keeps the handler thread from blocking if the test fails
            // before the release above; stop(0) does not wait for exchanges to end.
            release.countDown();
            slow.stop(0);
        }
    }

    @Test
    public void selectingAndDeletingInstalledLanguages() throws Exception {
        // Installed dictionaries are faked with small files whose names match the word lists; the
        // listing only needs the files to exist.
        for (String name : new String[]{"en_US__main.dict", "fr__main.dict", "de__main.dict"}) {
            Files.write(new File(app.getFilesDir(), name).toPath(), "word\n".getBytes());
        }
        // An extra copy under dicts/en_US, which deleting English must remove as well.
        File inDicts = new File(app.getFilesDir(), "dicts/en_US");
        inDicts.getParentFile().mkdirs();
        Files.write(inDicts.toPath(), "word\n".getBytes());
        // French is preselected by name and code before the list opens, so its radio button starts
        // checked.
        CommonPreferences.setSelectedLanguageName(selected, "French");
        CommonPreferences.setSelectedLanguageCode(selected, "fr");
        open();
        RadioButton english = row(ENGLISH).findViewById(R.id.buttonLanguages);
        assertFalse(english.isChecked());
        assertTrue(((RadioButton) row(FRENCH).findViewById(R.id.buttonLanguages)).isChecked());

        english.performClick();
        assertEquals("en_US", CommonPreferences.getSelectedLanguageCode(selected));
        assertEquals("English (United States)", CommonPreferences.getSelectedLanguageName(selected));
        assertFalse(((RadioButton) row(FRENCH).findViewById(R.id.buttonLanguages)).isChecked());

        // deleting the selected language selects the next installed one, by name and code
        row(ENGLISH).findViewById(R.id.delete_dict).performClick();
        assertFalse(new File(app.getFilesDir(), "en_US__main.dict").exists());
        // Deletion removes both English files and leaves the other installed dictionaries in
        // place.
        assertFalse(inDicts.exists());
        assertTrue(new File(app.getFilesDir(), "de__main.dict").exists());
        assertEquals("Tap to download", text(ENGLISH, R.id.summary));
        assertEquals("fr", CommonPreferences.getSelectedLanguageCode(selected));
        assertEquals("French", CommonPreferences.getSelectedLanguageName(selected));
        assertTrue(((RadioButton) row(FRENCH).findViewById(R.id.buttonLanguages)).isChecked());
        assertFalse(((RadioButton) row(GERMAN).findViewById(R.id.buttonLanguages)).isChecked());
    }

    /**
     * The stub content has no Japanese word list, so the list says so and a download attempt ends
     * with the button back at "Download", the summary unchanged and no file written.
     */
    @Test
    public void aLanguageWithoutDictionarySaysSoAndItsDownloadFails() throws Exception {
        open();
        assertEquals("No dictionaries available", text(JAPANESE, R.id.summary));
        row(JAPANESE).performClick();
        action(JAPANESE).performClick();
        waitFor(() -> "Download".contentEquals(action(JAPANESE).getText()));
        assertEquals("No dictionaries available", text(JAPANESE, R.id.summary));
        assertFalse(new File(app.getFilesDir(), "ja__main.dict").exists());
    }
}
