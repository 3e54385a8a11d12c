/*
 * Runs the home screen's translate loop. Tapping the source text or the mic opens InputActivity
 * under one request code. The text it returns is posted to the translate service, and a successful
 * answer is stored as a History row and shown. onResume reloads the newest stored pair, so the
 * screen shows the last translation after any return or relaunch. The language pair is read from
 * AppState at the moment each step runs.
 */
package com.lansalix.text.translate.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lansalix.text.translate.LitePal.History;
import com.lansalix.text.translate.R;
import com.lansalix.text.translate.config.AppState;
import com.lansalix.text.translate.util.ApiRequest;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Response;

/**
 * The app's home: the text to translate (tapping it opens InputActivity), the mic, the news, and the translation,
 * which is kept in the history.
 */
public class HomeActivity extends BaseActivity {
    /**
     * One code serves both the typed and the spoken launch, so onActivityResult handles their
     * results the same way.
     */
    private static final int REQUEST_INPUT = 1;
    private TextView sourceView;
    private TextView resultView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        sourceView = findViewById(R.id.source_text);
        resultView = findViewById(R.id.result_text);
        sourceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(HomeActivity.this, InputActivity.class)
                        .putExtra(InputActivity.EXTRA_INPUT_TEXT, sourceView.getText().toString()), REQUEST_INPUT);
            }
        });
        findViewById(R.id.speech_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(HomeActivity.this, InputActivity.class)
                        .putExtra(InputActivity.EXTRA_START_SPEECH, true), REQUEST_INPUT);
            }
        });
        findViewById(R.id.news).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(HomeActivity.this, NewsActivity.class));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the foreground; with an empty history the views keep whatever
        // they already show.
        History last = History.findLast();
        if (last != null) {
            sourceView.setText(last.getFromText());
            resultView.setText(last.getToText());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled runs, other request codes and missing data are ignored; an empty or absent
        // text also starts no request.
        if (requestCode == REQUEST_INPUT && resultCode == RESULT_OK && data != null) {
            String text = data.getStringExtra(InputActivity.EXTRA_RESULT_TEXT);
            if (text != null && !text.isEmpty()) {
                sourceView.setText(text);
                // The old translation is cleared at once so it is not shown beside the new source
                // text while the request is out.
                resultView.setText("");
                translate(text);
            }
        }
    }

    private void translate(final String text) {
        ApiRequest request = new ApiRequest(this);
        request.setCallback(new ApiRequest.ApiCallback() {
            @Override
            public boolean isSigned() {
                return false;
            }

            @Override
            public String getUrl() {
                // The address is built when the request asks for it, from the language pair chosen
                // at that moment.
                return AppState.getInstance().getTranslateUrl();
            }

            @Override
            public CallbackType getType() {
                return CallbackType.POST;
            }

            @Override
            public String getBody() {
                // JSONObject.quote escapes the text, so He said "hi" becomes {"text":"He said
                // \"hi\""} and quotes or newlines cannot break the JSON.
                return "{\"text\":" + JSONObject.quote(text) + "}";
            }

            @Override
            public void onResponse(Response response, String responseBody, boolean succeed, String errMsg) {
                String translation = null;
                try {
                    // translation stays null on a failed request, on a body that is not JSON, and
                    // on JSON with no translation string, since getString throws then.
                    translation = succeed ? new JSONObject(responseBody).getString("translation") : null;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                final String result = translation;
                // The views are touched only on the main thread, whichever thread delivers the
                // response.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showTranslation(text, result);
                    }
                });
            }
        }, "translate");
        request.execute();
    }

    private void showTranslation(String text, String translation) {
        // A null translation shows the error toast and saves nothing, so failures never reach the
        // history.
        if (translation == null) {
            Toast.makeText(this, R.string.stt_error, Toast.LENGTH_SHORT).show();
            return;
        }
        History history = new History();
        // The language indices are read when the answer arrives, not when the request was sent.
        history.setSourceLang(AppState.getInstance().getSourceLangIndex());
        history.setTargetLang(AppState.getInstance().getTargetLangIndex());
        history.setFromText(text);
        history.setToText(translation);
        // The translation is shown whether or not the insert succeeds.
        history.save();
        resultView.setText(translation);
    }
}
