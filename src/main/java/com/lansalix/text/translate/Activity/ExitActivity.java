/*
 * Shows the exit screen, plays an exit animation on its root view, and closes the activity three
 * seconds later through a delayed message to its own handler.
 */
package com.lansalix.text.translate.Activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.lansalix.text.translate.R;
import com.lansalix.text.translate.StringLookup;

/**
 * Exit Activity
 *
 */
public class ExitActivity extends BaseActivity
{
    private static final String tag = StringLookup.lookup("");
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exit);
        rootView = findViewById(R.id.root);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.exit_out);
        // Keeps the view at the animation's last frame instead of snapping back.
        animation.setFillAfter(true);
        // findViewById returns null when the layout has no view with this id.
        if (rootView != null)
        {
            rootView.startAnimation(animation);
        }
        if (finishHandler != null)
        {
            // Code 1 is the only one the handler acts on.
            finishHandler.sendEmptyMessageDelayed(1, 3000);
        }
    }

    private Handler finishHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Other message codes are ignored.
            if (msg.what == 1)
            {
                finish();
            }
        }
    };
}
