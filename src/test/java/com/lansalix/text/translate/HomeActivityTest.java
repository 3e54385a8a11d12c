/*
 * Robolectric tests of the typed-text path. HomeActivity starts InputActivity for a result, and
 * the text typed there comes back and is translated asynchronously. The translation is then shown,
 * saved to History and restored in a new HomeActivity. The tests also cover a failed translation,
 * empty input, and the mic and news buttons.
 */
package com.lansalix.text.translate;

import static com.lansalix.text.translate.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.lansalix.text.translate.Activity.HomeActivity;
import com.lansalix.text.translate.Activity.InputActivity;
import com.lansalix.text.translate.Activity.NewsActivity;
import com.lansalix.text.translate.LitePal.History;
import com.lansalix.text.translate.config.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /** Opens InputActivity from home, types the text and taps Translate; home gets the result. */
    private static void enterText(HomeActivity home, String text) {
        // Tapping the source text starts InputActivity for a result instead of editing the text in
        // place.
        home.findViewById(R.id.source_text).performClick();
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(InputActivity.class.getName(), request.intent.getComponent().getClassName());
        // The input screen is built from the very intent that home sent, so any extras it carries
        // reach the screen.
        InputActivity input = Robolectric.buildActivity(InputActivity.class, request.intent).setup().get();
        ((EditText) input.findViewById(R.id.word_input)).setText(text);
        input.findViewById(R.id.translate_btn).performClick();
        assertTrue(input.isFinishing());
        // Passes home the result code and intent that InputActivity set, as the system would on
        // return.
        shadowOf(home).receiveResult(request.intent, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
    }

    @Test
    public void translatesTypedTextKeepsItAndShowsItOnReturn() throws Exception {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        enterText(home, "Hello world");
        TextView result = home.findViewById(R.id.result_text);
        // The translation arrives asynchronously; waitFor polls until the view has text.
        waitFor(() -> result.getText().length() > 0);
        assertEquals("Hola Mundo", result.getText().toString());
        assertEquals("Hola Mundo", History.findLast().getToText());

        // A fresh activity with no saved instance state still shows both texts. They must
        // therefore be read back from storage, not from the first activity.
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals("Hello world", ((TextView) again.findViewById(R.id.source_text)).getText().toString());
        assertEquals("Hola Mundo", ((TextView) again.findViewById(R.id.result_text)).getText().toString());
    }

    @Test
    public void failedTranslationShowsTheErrorAndKeepsNothing() throws Exception {
        // Setting the target language to the source language is how this test makes the
        // translation fail.
        AppState.getInstance().setTargetLangIndex(AppState.getInstance().getSourceLangIndex());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        enterText(home, "Hello");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(home.getString(R.string.stt_error), ShadowToast.getTextOfLatestToast());
        // Null means the failed attempt wrote nothing to History.
        assertEquals(null, History.findLast());
    }

    @Test
    public void emptyTextIsNotHandedBack() {
        InputActivity input = Robolectric.buildActivity(InputActivity.class).setup().get();
        // With nothing typed, the button only shows a toast and the screen stays open.
        input.findViewById(R.id.translate_btn).performClick();
        assertEquals(input.getString(R.string.input_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(!input.isFinishing());
    }

    @Test
    public void micAndNewsOpenTheirScreens() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.speech_btn).performClick();
        Intent speech = shadowOf(home).getNextStartedActivityForResult().intent;
        // Only the extra is checked, not the class the intent targets.
        assertTrue(speech.hasExtra(InputActivity.EXTRA_START_SPEECH));
        home.findViewById(R.id.news).performClick();
        // News is started as a plain activity, not for a result.
        assertEquals(NewsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
