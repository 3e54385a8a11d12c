/*
 * Provides a text-entry screen that returns typed or spoken text to its caller, or hands off to a
 * camera screen. initViews wires every widget. A text watcher swaps the camera and voice controls
 * for the clear and translate buttons whenever the field is non-empty, and translate sends the
 * text back through setResult before finishing. Speech input tries the platform SpeechRecognizer,
 * reporting through the inner SpeechListener, and otherwise runs a blocking one-shot cloud
 * recognition on a background thread; both paths write into the same input field. Camera and
 * microphone use go through a confirm dialog and a runtime permission request, and
 * onRequestPermissionsResult resumes the action once it is granted.
 */
package com.lansalix.text.translate.Activity;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.microsoft.cognitiveservices.speech.CancellationDetails;
import com.microsoft.cognitiveservices.speech.CancellationErrorCode;
import com.microsoft.cognitiveservices.speech.CancellationReason;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechRecognitionResult;
import com.lansalix.text.translate.R;
import com.lansalix.text.translate.StringDecoder;
import com.lansalix.text.translate.Widget.NestedEditText;
import com.lansalix.text.translate.analytics.Analytics;
import com.lansalix.text.translate.config.AppState;
import com.lansalix.text.translate.util.AdManager;
import com.lansalix.text.translate.util.BackgroundExecutor;
import com.lansalix.text.translate.util.DisplayUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every view field is assigned in initViews, which onCreate calls right after setContentView, so
 * the fields are null until then and any handler that touches them must run after onCreate.
 */
public class InputActivity
extends BaseActivity
{
    /**
     * onCreate checks this extra first: when present, the field is prefilled and the keyboard
     * opened, and EXTRA_START_SPEECH is then ignored even if it is also present.
     */
    public static final String EXTRA_INPUT_TEXT = StringDecoder.decode("");
    public static final String EXTRA_RESULT_TEXT = StringDecoder.decode("");
    /**
     * Declared without an initializer and assigned once in the static block below, which a static
     * final field needs to compile.
     */
    public static final String EXTRA_START_SPEECH;
    private static final String logTag = StringDecoder.decode("");
    private RelativeLayout adContainer;
    private ImageView cameraButton;
    private RelativeLayout cameraAndVoiceLayout;
    private NestedEditText inputText;
    private ImageView speechButton;
    private TextView languageFromView;
    private TextView languageToView;
    private ImageView clearButton;
    private FloatingActionButton translateButton;
    private ImageView transferButton;
    
    static {
        EXTRA_START_SPEECH = StringDecoder.decode("");
    }
    
    /**
     * Maps a cloud cancellation error code to a user message by grouping related codes. For
     * example, ConnectionFailure gives the network-error text and TooManyRequests gives the
     * timeout text. The default label is listed first but still runs only when no case matches, so
     * any code not named here gets the generic error text.
     */
    private String errorMessageFor(final CancellationErrorCode cancellationErrorCode) {
        int messageId = 0;
        switch (cancellationErrorCode) {
            default:
                messageId = R.string.stt_error;
                break;
            case RuntimeError:
            case ConnectionFailure:
                messageId = R.string.stt_error_network_error;
                break;
            case ServiceError:
            case ServiceUnavailable:
                messageId = R.string.stt_error_server;
                break;
            case ServiceTimeout:
            case TooManyRequests:
                messageId = R.string.stt_error_network_timeout;
                break;
            case AuthenticationFailure:
            case BadRequest:
            case Forbidden:
                messageId = R.string.stt_language_unavailable;
                break;
        }
        return this.getString(messageId);
    }
    
    /**
     * Uses the decor view's window token, so the keyboard is hidden whichever view holds focus; if
     * the service lookup returns null nothing happens.
     */
    private void hideKeyboard() {
        final InputMethodManager inputMethodManager = (InputMethodManager)this.getSystemService(StringDecoder.decode(""));
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), 0);
        }
    }
    
    /**
     * Must run after setContentView, because every findViewById here needs the inflated layout;
     * home-as-up adds the arrow that onOptionsItemSelected handles.
     */
    private void initViews() {
        this.setSupportActionBar(this.findViewById(R.id.toolbar));
        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        (this.translateButton = this.findViewById(R.id.translate_btn)).setVisibility(View.INVISIBLE);
        this.cameraAndVoiceLayout = this.findViewById(R.id.camera_and_voice);
        this.cameraButton = this.findViewById(R.id.camera);
        this.speechButton = this.findViewById(R.id.speech_btn);
        this.clearButton = this.findViewById(R.id.iv_clear);
        this.clearButton.setVisibility(View.INVISIBLE);
        this.transferButton = this.findViewById(R.id.transfer);
        this.languageFromView = this.findViewById(R.id.language_from);
        this.languageToView = this.findViewById(R.id.language_to);
        this.inputText = this.findViewById(R.id.word_input);
        this.adContainer = this.findViewById(R.id.ad_container);
        // Opens the language picker and does not store a result here; onResume re-reads the
        // language names from AppState when this screen returns to the front.
        this.languageFromView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                InputActivity.this.startActivity(new Intent(InputActivity.this, PickLangActivity.class)
                        .putExtra(StringDecoder.decode(""), 601));
            }
        });
        this.languageToView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                InputActivity.this.startActivity(new Intent(InputActivity.this, PickLangActivity.class)
                        .putExtra(StringDecoder.decode(""), 602));
            }
        });
        this.transferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Swap the source and target languages
                final int fromIndex = AppState.getInstance().getSourceLangIndex();
                final int toIndex = AppState.getInstance().getTargetLangIndex();
                AppState.getInstance().setSourceLangIndex(toIndex);
                AppState.getInstance().setTargetLangIndex(fromIndex);
                // Both lookups index into the language list, so they are skipped while it is
                // empty; the swapped indices are still stored. Example: source 2 and target 5
                // become source 5 and target 2, and the labels show those entries' names.
                if (AppState.getInstance().getLanguages().size() > 0) {
                    InputActivity.this.languageFromView.setText(AppState.getInstance().getLanguages()
                            .get(AppState.getInstance().getSourceLangIndex()).getName());
                    InputActivity.this.languageToView.setText(AppState.getInstance().getLanguages()
                            .get(AppState.getInstance().getTargetLangIndex()).getName());
                }
            }
        });
        this.clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Setting empty text fires onTextChanged, which hides clear and translate and
                // shows the camera and voice controls again.
                InputActivity.this.inputText.setText("");
            }
        });
        this.inputText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(final Editable editable) {
            }
            
            public void beforeTextChanged(final CharSequence charSequence, final int n, final int n2, final int n3) {
            }
            
            // Reads the field's whole current text rather than the changed span. Typing one
            // character shows clear and translate and hides the camera and voice layout; deleting
            // it reverses this. INVISIBLE keeps each view's layout space, so nothing shifts.
            public void onTextChanged(final CharSequence charSequence, final int n, final int n2, final int n3) {
                if (InputActivity.this.inputText.getEditableText().toString().length() != 0) {
                    InputActivity.this.clearButton.setVisibility(View.VISIBLE);
                    InputActivity.this.translateButton.setVisibility(View.VISIBLE);
                    InputActivity.this.cameraAndVoiceLayout.setVisibility(View.INVISIBLE);
                }
                else {
                    InputActivity.this.clearButton.setVisibility(View.INVISIBLE);
                    InputActivity.this.translateButton.setVisibility(View.INVISIBLE);
                    InputActivity.this.cameraAndVoiceLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        this.translateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                // An empty field only raises a toast and leaves the screen open.
                if (InputActivity.this.inputText.getText().toString().isEmpty()) {
                    Toast.makeText(InputActivity.this, R.string.input_empty, Toast.LENGTH_SHORT).show();
                }
                else {
                    // The keyboard is hidden before finish so it does not stay over the caller;
                    // the text goes back with RESULT_OK so the caller can tell it from a back
                    // press.
                    InputActivity.this.hideKeyboard();
                    Analytics.getInstance().logTranslate();
                    final Intent intent = new Intent();
                    intent.putExtra(StringDecoder.decode(""), InputActivity.this.inputText.getText().toString());
                    InputActivity.this.setResult(RESULT_OK, intent);
                    InputActivity.this.finish();
                }
            }
        });
        this.cameraButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                InputActivity.this.hideKeyboard();
                // Runtime permission checks apply only from API 23; on older versions the
                // permission is granted at install, so the camera screen opens directly. finish
                // removes this screen, so backing out of the camera screen skips it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && InputActivity.this.checkSelfPermission(StringDecoder.decode("")) != PackageManager.PERMISSION_GRANTED) {
                    InputActivity.this.requestCameraPermission();
                }
                else {
                    InputActivity.this.startActivity(new Intent(InputActivity.this, CameraTranslateActivity.class));
                    InputActivity.this.finish();
                }
            }
        });
        this.speechButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                InputActivity.this.hideKeyboard();
                // Same version and permission gate as the camera button, but a granted permission
                // starts recognition on this screen instead of leaving it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && InputActivity.this.checkSelfPermission(StringDecoder.decode("")) != PackageManager.PERMISSION_GRANTED) {
                    InputActivity.this.requestMicPermission();
                }
                else {
                    InputActivity.this.startSpeechRecognition();
                }
            }
        });
        // Runs last because it needs adContainer to be assigned.
        this.loadAd();
    }
    
    private void loadAd() {
        AdManager.loadBanner(this, StringDecoder.decode(""), 3, this.adContainer);
    }
    
    /**
     * Shows an explanation dialog first; only OK triggers the system request with code 189, which
     * onRequestPermissionsResult matches. Cancel does nothing, so the button can be pressed again.
     * TargetApi is needed because requestPermissions exists only from API 23, and the caller
     * already checks the version.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestCameraPermission() {
        final List<String> list = new ArrayList<String>();
        list.add(StringDecoder.decode(""));
        this.showConfirmDialog(this.getString(R.string.ocr_notice_camera_permission), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialogInterface, final int n) {
                InputActivity.this.requestPermissions(list.toArray(new String[list.size()]), 189);
            }
        });
    }
    
    /**
     * Same flow as requestCameraPermission, but with its own message and request code 777, which
     * onRequestPermissionsResult routes back to startSpeechRecognition.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestMicPermission() {
        final List<String> list = new ArrayList<String>();
        list.add(StringDecoder.decode(""));
        this.showConfirmDialog(this.getString(R.string.notice_permission), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialogInterface, final int n) {
                InputActivity.this.requestPermissions(list.toArray(new String[list.size()]), 777);
            }
        });
    }
    
    /**
     * Maps platform SpeechRecognizer error constants to messages, and any unlisted value gives the
     * generic text. SpeechListener uses it for both its log line and its toast, and also passes
     * ERROR_CLIENT when a result bundle has no result list.
     */
    private String recognitionErrorMessage(final int error) {
        int messageId = 0;
        switch (error) {
            default:
                messageId = R.string.stt_error;
                break;
            case SpeechRecognizer.ERROR_AUDIO:
                messageId = R.string.stt_error_audio;
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                messageId = R.string.stt_error_client;
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                messageId = R.string.stt_error_insufficient_permissions;
                break;
            case SpeechRecognizer.ERROR_SERVER:
                messageId = R.string.stt_error_server;
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                messageId = R.string.stt_error_recognizer_busy;
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                messageId = R.string.stt_error_no_match;
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                messageId = R.string.stt_error_network_timeout;
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                messageId = R.string.stt_error_network_error;
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                messageId = R.string.stt_error_speech_timeout;
                break;
        }
        return this.getString(messageId);
    }
    
    /**
     * Runs on BackgroundExecutor because recognizeOnceAsync().get() blocks until the utterance
     * ends; each change to the input field or toast is posted back with runOnUiThread.
     */
    private void runSpeechRecognitionAsync() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Log.d(StringDecoder.decode(""), StringDecoder.decode("") + AppState.getInstance().getCloudSpeechLanguage());
                SpeechConfig speechConfig;
                try {
                    speechConfig = SpeechConfig.fromSubscription(AppState.getInstance().getSpeechSubscriptionKey(), StringDecoder.decode(""));
                    speechConfig.setSpeechRecognitionLanguage(AppState.getInstance().getCloudSpeechLanguage());
                }
                catch (UnsatisfiedLinkError unsatisfiedLinkError) {
                    InputActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(InputActivity.this, R.string.stt_language_unavailable, Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
                final com.microsoft.cognitiveservices.speech.SpeechRecognizer speechRecognizer = new com.microsoft.cognitiveservices.speech.SpeechRecognizer(speechConfig);
                speechRecognizer.getSpeechRecognitionLanguage();
                Log.d(StringDecoder.decode(""), StringDecoder.decode(""));
                // The indefinite snackbar stays up until a later branch dismisses it or shows
                // another snackbar, which takes its place since only one snackbar shows at a time.
                final Snackbar snackbar = Snackbar.make(InputActivity.this.speechButton, R.string.stt_recording_and_processing, Snackbar.LENGTH_INDEFINITE);
                snackbar.show();
                try {
                    // get() waits for a single recognition; the result's reason decides among the
                    // three branches below, and any other reason leaves the snackbar as it is.
                    final SpeechRecognitionResult speechRecognitionResult = speechRecognizer.recognizeOnceAsync().get();
                    if (speechRecognitionResult.getReason() == ResultReason.RecognizedSpeech) {
                        Log.d(StringDecoder.decode(""), StringDecoder.decode("") + speechRecognitionResult.getText());
                        InputActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                InputActivity.this.inputText.setText(speechRecognitionResult.getText());
                            }
                        });
                        Snackbar.make(InputActivity.this.speechButton, R.string.stt_success, Snackbar.LENGTH_SHORT).show();
                    }
                    else if (speechRecognitionResult.getReason() == ResultReason.NoMatch) {
                        Log.d(StringDecoder.decode(""), StringDecoder.decode(""));
                        InputActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(InputActivity.this, R.string.stt_error_no_match, Toast.LENGTH_SHORT).show();
                            }
                        });
                        snackbar.dismiss();
                    }
                    else if (speechRecognitionResult.getReason() == ResultReason.Canceled) {
                        // Only a cancellation with reason Error shows a toast, built from
                        // errorMessageFor; other cancellation reasons just dismiss the snackbar.
                        final CancellationDetails cancellation = CancellationDetails.fromResult(speechRecognitionResult);
                        Log.d(StringDecoder.decode(""), StringDecoder.decode("") + cancellation.getReason());
                        snackbar.dismiss();
                        if (cancellation.getReason() == CancellationReason.Error) {
                            Log.d(StringDecoder.decode(""), StringDecoder.decode("") + cancellation.getErrorCode());
                            Log.d(StringDecoder.decode(""), StringDecoder.decode("") + cancellation.getErrorDetails());
                            InputActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(InputActivity.this, InputActivity.this.errorMessageFor(cancellation.getErrorCode()), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    Snackbar.make(InputActivity.this.speechButton, R.string.stt_error, Snackbar.LENGTH_SHORT).show();
                }
                // Both native objects are closed after every branch of the try, including the
                // exception path, because the catch does not return.
                speechRecognizer.close();
                speechConfig.close();
            }
        });
    }
    
    /**
     * The negative button's listener is empty, so Cancel only dismisses the dialog; the positive
     * listener comes from the caller.
     */
    private void showConfirmDialog(final String title, final DialogInterface.OnClickListener onClickListener) {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(title);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(android.R.string.ok), onClickListener);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int n) {
            }
        });
        dialog.show();
    }
    
    /**
     * showSoftInput targets inputText, so the field needs focus first; onCreate requests focus and
     * calls this after a delay.
     */
    private void showKeyboard() {
        final InputMethodManager inputMethodManager = (InputMethodManager)this.getSystemService(StringDecoder.decode(""));
        if (inputMethodManager != null) {
            inputMethodManager.showSoftInput(this.inputText, 0);
        }
    }
    
    /**
     * Trace: with the recognizer available and an error count of 0, the platform recognizer starts
     * and the method returns. With a count of 1 or more, cloud recognition runs if the current
     * cloud language is a key in getCloudSpeechLanguages, otherwise a toast shows. A
     * SecurityException when starting falls through to the same cloud check.
     */
    private void startSpeechRecognition() {
        // Use the on-device recognizer while it is available and has not failed; otherwise fall back to the cloud service
        if (SpeechRecognizer.isRecognitionAvailable(this.getApplicationContext()) && DisplayUtils.getRecognizerErrorCount() < 1) {
            final Intent intent = new Intent(StringDecoder.decode(""));
            intent.putExtra(StringDecoder.decode(""), StringDecoder.decode(""));
            intent.putExtra(StringDecoder.decode(""), AppState.getInstance().getRecognizerLanguage());
            intent.putExtra(StringDecoder.decode(""), 1);
            intent.putExtra(StringDecoder.decode(""), true);
            intent.putExtra(StringDecoder.decode(""), this.getPackageName());
            try {
                // The listener gets the recognizer reference before startListening, so its onError
                // and onResults can destroy it; a new recognizer is created for every attempt.
                final SpeechListener recognitionListener = new SpeechListener();
                final SpeechRecognizer speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this.getApplicationContext());
                speechRecognizer.setRecognitionListener(recognitionListener);
                recognitionListener.speechRecognizer = speechRecognizer;
                speechRecognizer.startListening(intent);
                // Returning here skips the cloud fallback below, which runs only after a
                // SecurityException with a supported cloud language.
                return;
            }
            catch (SecurityException ex) {
                if (!AppState.getInstance().getCloudSpeechLanguages().containsKey(AppState.getInstance().getCloudSpeechLanguage())) {
                    Toast.makeText(this, R.string.stt_language_unavailable, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            this.runSpeechRecognitionAsync();
        }
        else if (AppState.getInstance().getCloudSpeechLanguages().containsKey(AppState.getInstance().getCloudSpeechLanguage())) {
            this.runSpeechRecognitionAsync();
        }
        else {
            Toast.makeText(this, R.string.stt_language_unavailable, Toast.LENGTH_SHORT).show();
        }
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * initViews must come after setContentView. When the input extra is present, setting the text
     * fires the watcher so the buttons appear. The 300 ms post lets the focused field settle
     * before showKeyboard asks for input.
     */
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_input);
        this.initViews();
        AdManager.init(this);
        final Intent intent = this.getIntent();
        if (intent != null) {
            if (intent.hasExtra(InputActivity.EXTRA_INPUT_TEXT)) {
                this.inputText.setText(intent.getStringExtra(InputActivity.EXTRA_INPUT_TEXT));
                this.inputText.requestFocus();
                this.inputText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputActivity.this.showKeyboard();
                    }
                }, 300L);
            }
            else if (intent.hasExtra(InputActivity.EXTRA_START_SPEECH)) {
                this.startSpeechRecognition();
            }
        }
    }
    
    /**
     * The ad manager is released before the superclass teardown.
     */
    public void onDestroy() {
        AdManager.destroy();
        super.onDestroy();
    }
    
    /**
     * The up arrow shows the exit ad, then finishes without a result. Every item returns true, so
     * all selections are consumed here and the superclass never sees them.
     */
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            AdManager.showOnExit(this);
            this.finish();
        }
        return true;
    }
    
    /**
     * Each known request code builds a map seeded with GRANTED, then overwrites it with the real
     * result of each permission returned. Example: if a permission comes back with grantResults
     * [-1], its value becomes DENIED and a toast shows. Code 189 breaks out to the super call,
     * while 777 returns before it.
     */
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 189: {
                // A permission missing from the results counts as granted
                final Map<String, Integer> perms = new HashMap<String, Integer>();
                perms.put(StringDecoder.decode(""), PackageManager.PERMISSION_GRANTED);
                for (int i = 0; i < permissions.length; ++i) {
                    perms.put(permissions[i], grantResults[i]);
                }
                // The key was seeded above, so get never returns null here and unboxing for the
                // comparison cannot throw.
                if (perms.get(StringDecoder.decode("")) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.ocr_camera_permission_deny, Toast.LENGTH_SHORT).show();
                }
                else {
                    this.startActivity(new Intent(this, CameraTranslateActivity.class));
                    this.finish();
                }
                break;
            }
            case 777: {
                final Map<String, Integer> micPerms = new HashMap<String, Integer>();
                micPerms.put(StringDecoder.decode(""), PackageManager.PERMISSION_GRANTED);
                for (int j = 0; j < permissions.length; ++j) {
                    micPerms.put(permissions[j], grantResults[j]);
                }
                if (micPerms.get(StringDecoder.decode("")) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.mic_permission_deny, Toast.LENGTH_SHORT).show();
                    return;
                }
                // A granted permission restarts the same decision in startSpeechRecognition, so
                // the error count and cloud-language checks still apply.
                this.startSpeechRecognition();
                return;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    
    /**
     * Refreshes both labels each time the screen returns, such as after the language picker; while
     * the language list is empty, the labels keep their old text.
     */
    public void onResume() {
        super.onResume();
        if (AppState.getInstance().getLanguages().size() > 0) {
            this.languageFromView.setText(AppState.getInstance().getLanguages().get(AppState.getInstance().getSourceLangIndex()).getName());
            this.languageToView.setText(AppState.getInstance().getLanguages().get(AppState.getInstance().getTargetLangIndex()).getName());
        }
    }
    
    /**
     * Drives the on-device recognizer's UI: the recording snackbar shows when the recognizer is
     * ready, the processing snackbar when speech ends, and results or an error end the session by
     * dismissing snackbars and destroying the recognizer.
     */
    private class SpeechListener implements RecognitionListener
    {
        Snackbar processingSnackbar;
        Snackbar recordingSnackbar;
        /**
         * Set by startSpeechRecognition right after construction and before listening starts;
         * onError and onResults need it to destroy the recognizer.
         */
        SpeechRecognizer speechRecognizer;
        
        /**
         * Both indefinite snackbars are built here, anchored to the speech button, but are shown
         * only by the callbacks.
         */
        SpeechListener() {
            this.processingSnackbar = Snackbar.make(InputActivity.this.speechButton, R.string.stt_processing, Snackbar.LENGTH_INDEFINITE);
            this.recordingSnackbar = Snackbar.make(InputActivity.this.speechButton, R.string.stt_recording, Snackbar.LENGTH_INDEFINITE);
        }
        
        public void onBeginningOfSpeech() {
            Log.d(StringDecoder.decode(""), StringDecoder.decode(""));
        }
        
        public void onBufferReceived(final byte[] array) {
            Log.d(StringDecoder.decode(""), StringDecoder.decode(""));
        }
        
        public void onEndOfSpeech() {
            Log.d(StringDecoder.decode(""), StringDecoder.decode(""));
            this.processingSnackbar.show();
        }
        
        /**
         * Incrementing the error count makes every later startSpeechRecognition skip the on-device
         * recognizer. Both snackbars are dismissed, and the recognizer is destroyed because this
         * session is over.
         */
        public void onError(final int error) {
            Log.d(StringDecoder.decode(""), StringDecoder.decode("") + InputActivity.this.recognitionErrorMessage(error));
            this.processingSnackbar.dismiss();
            DisplayUtils.incrementRecognizerErrorCount();
            this.recordingSnackbar.dismiss();
            Toast.makeText(InputActivity.this, InputActivity.this.recognitionErrorMessage(error), Toast.LENGTH_SHORT).show();
            this.speechRecognizer.destroy();
        }
        
        public void onEvent(final int eventType, final Bundle bundle) {
            Log.d(StringDecoder.decode(""), StringDecoder.decode("") + eventType);
        }
        
        /**
         * Shows the first partial hypothesis live in the field, and setting it also updates the
         * button visibility; a null or empty list leaves the text unchanged.
         */
        public void onPartialResults(final Bundle bundle) {
            Log.d(StringDecoder.decode(""), StringDecoder.decode(""));
            final ArrayList<String> stringArrayList = bundle.getStringArrayList(StringDecoder.decode(""));
            if (stringArrayList != null && stringArrayList.size() > 0) {
                InputActivity.this.inputText.setText(stringArrayList.get(0));
            }
        }
        
        public void onReadyForSpeech(final Bundle bundle) {
            Log.d(StringDecoder.decode(""), StringDecoder.decode(""));
            this.recordingSnackbar.show();
        }
        
        /**
         * The first entry of the result list replaces the field's text; a missing list is reported
         * with the client-error message. In both cases the processing snackbar is dismissed and
         * the recognizer destroyed.
         */
        public void onResults(final Bundle bundle) {
            Log.d(StringDecoder.decode(""), StringDecoder.decode("") + bundle);
            if (bundle.getStringArrayList(StringDecoder.decode("")) != null) {
                InputActivity.this.inputText.setText(bundle.getStringArrayList(StringDecoder.decode(""))
                        .get(0));
            }
            else {
                Toast.makeText(InputActivity.this, InputActivity.this.recognitionErrorMessage(SpeechRecognizer.ERROR_CLIENT), Toast.LENGTH_SHORT).show();
            }
            this.processingSnackbar.dismiss();
            this.speechRecognizer.destroy();
        }
        
        /**
         * Left empty; the interface requires it, and volume changes drive nothing on this screen.
         */
        public void onRmsChanged(final float n) {
        }
    }
}
