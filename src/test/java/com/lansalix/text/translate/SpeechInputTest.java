package com.lansalix.text.translate;

import static com.lansalix.text.translate.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import com.lansalix.text.translate.Activity.InputActivity;
import com.lansalix.text.translate.config.AppState;
import com.lansalix.text.translate.util.DisplayUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SpeechInputTest {
    private static final String MIC = StringDecoder.decode("");

    private static InputActivity inputWithRecognizer() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(MIC);
        ComponentName recognizer = new ComponentName("org.example.speech", "org.example.speech.Recognizer");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(recognizer);
        shadowOf(app.getPackageManager()).addIntentFilterForService(recognizer,
                new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        return Robolectric.buildActivity(InputActivity.class).setup().get();
    }

    private static boolean cloudPathTaken() {
        String language = AppState.getInstance().getCloudSpeechLanguage();
        return ShadowLog.getLogs().stream().anyMatch(log -> language.equals(log.msg));
    }

    @Test
    public void deviceRecognizerFillsTheTextAndItsErrorTurnsToTheCloud() throws Exception {
        InputActivity input = inputWithRecognizer();
        input.findViewById(R.id.speech_btn).performClick();
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        ShadowSpeechRecognizer shadow = shadowOf(recognizer);
        assertNotNull(shadow.getLastRecognizerIntent());

        Bundle results = new Bundle();
        results.putStringArrayList(MIC, new ArrayList<>(Collections.singletonList("hello there")));
        shadow.triggerOnResults(results);
        assertEquals("hello there", ((EditText) input.findViewById(R.id.word_input)).getText().toString());

        shadow.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals(input.getString(R.string.stt_error_no_match), ShadowToast.getTextOfLatestToast());
        assertEquals(1, DisplayUtils.getRecognizerErrorCount());

        input.findViewById(R.id.speech_btn).performClick();
        assertEquals(recognizer, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        waitFor(SpeechInputTest::cloudPathTaken);
    }

    @Test
    public void micPermissionAskedAndItsAnswerDecides() throws Exception {
        InputActivity input = Robolectric.buildActivity(InputActivity.class).setup().get();
        input.findViewById(R.id.speech_btn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleFor(0);
        assertEquals(777, shadowOf(input).getLastRequestedPermission().requestCode);

        input.onRequestPermissionsResult(777, new String[] {MIC}, new int[] {-1});
        assertEquals(input.getString(R.string.mic_permission_deny), ShadowToast.getTextOfLatestToast());

        input.onRequestPermissionsResult(777, new String[] {MIC}, new int[] {0});
        waitFor(SpeechInputTest::cloudPathTaken);
    }
}
