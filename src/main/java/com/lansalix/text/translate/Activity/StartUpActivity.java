/*
 * Start screen that plays a logo animation and then routes the user through delayed handler
 * messages. A push launch (a boolean extra) waits 3 s, then opens MessageActivity with the title,
 * content and type read from the intent. Any other launch preloads ads after 2 s. If the policy
 * was accepted earlier, it also opens HomeActivity after 4 s; if not, it shows the policy panel
 * and waits for the start button, which records acceptance. onDestroy drops pending messages so a
 * closed screen starts nothing.
 */
package com.lansalix.text.translate.Activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.lansalix.text.translate.R;
import com.lansalix.text.translate.StringLookup;
import com.lansalix.text.translate.util.AdManager;
import com.lansalix.text.translate.util.DisplayUtils;
import com.lansalix.text.translate.analytics.Analytics;

public class StartUpActivity extends BaseActivity {
    private static final String TAG = StringLookup.decode("");
    private boolean fromPush;
    /**
     * These defaults stay when a push intent lacks an extra. Empty content means no content extra
     * is passed on to MessageActivity.
     */
    private String messageTitle = "";
    private String messageContent = "";
    private int messageType = 0;
    private View rootView;
    private View policyContainer;
    private View startButton;
    private TextView policyLink;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    startActivity(new Intent(StartUpActivity.this, HomeActivity.class)
                            .putExtra(StringLookup.decode(""), true));
                    finish();
                    break;

                case 2:
                    AdManager.preloadAds(StartUpActivity.this);
                    break;

                case 3:
                    Intent intent = new Intent(StartUpActivity.this, MessageActivity.class);
                    intent.putExtra(StringLookup.decode(""), messageTitle);
                    intent.putExtra(StringLookup.decode(""), true);
                    intent.putExtra(StringLookup.decode(""), messageType);
                    if (!messageContent.isEmpty())
                        intent.putExtra(StringLookup.decode(""), messageContent);
                    Analytics.getInstance().logPushOpen();
                    startActivity(intent);
                    finish();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_up);

        Intent intent = getIntent();
        // Push extras are read only when the push flag is set; every other launch keeps the
        // defaults.
        if (intent != null) {
            fromPush = intent.getBooleanExtra(StringLookup.decode(""), false);
            if (fromPush) {
                if (intent.hasExtra(StringLookup.decode("")))
                    messageTitle = intent.getStringExtra(StringLookup.decode(""));
                if (intent.hasExtra(StringLookup.decode("")))
                    messageContent = intent.getStringExtra(StringLookup.decode(""));
                if (intent.hasExtra(StringLookup.decode("")))
                    messageType = intent.getIntExtra(StringLookup.decode(""), 0);
            }
        }

        rootView = findViewById(R.id.root);
        Animation rootAnimation = AnimationUtils.loadAnimation(this, R.anim.start_logo_in);
        // fillAfter keeps the animation's end state on screen instead of snapping back.
        rootAnimation.setFillAfter(true);
        if (rootView != null) rootView.startAnimation(rootAnimation);

        policyContainer = findViewById(R.id.policy_container);
        startButton = findViewById(R.id.start);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acceptance is saved before leaving, so later non-push launches skip the panel
                // and take the 4 s timed path.
                DisplayUtils.setPolicyAccepted();
                startActivity(new Intent(StartUpActivity.this, HomeActivity.class)
                        .putExtra(StringLookup.decode(""), true));
                finish();
            }
        });
        policyLink = findViewById(R.id.policy);
        // setFlags replaces all paint flags with underline only, so anti-aliasing is switched back
        // on in the next line.
        policyLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        policyLink.getPaint().setAntiAlias(true);
        policyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StartUpActivity.this, PolicyActivity.class);
                startActivity(intent);
            }
        });

        // Push launches never show the policy panel and never preload ads here.
        if (fromPush) {
            if (handler != null) handler.sendEmptyMessageDelayed(3, 3000);
        } else {
            if (handler != null) handler.sendEmptyMessageDelayed(2, 2000);
            if (DisplayUtils.isPolicyAccepted()) {
                if (handler != null) handler.sendEmptyMessageDelayed(1, 4000);
            } else {
                policyContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears queued messages so a delayed 1, 2 or 3 does not start an activity or preload ads
        // after the screen is gone. For example, this applies if the user leaves before the 4 s
        // mark.
        handler.removeCallbacksAndMessages(null);
    }
}
