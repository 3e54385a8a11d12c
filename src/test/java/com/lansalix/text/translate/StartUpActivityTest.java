package com.lansalix.text.translate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.lansalix.text.translate.Activity.HomeActivity;
import com.lansalix.text.translate.Activity.StartUpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartUpActivityTest {
    @Test
    public void firstLaunchAsksConsentAndStartOpensHome() {
        StartUpActivity activity = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.policy_container).getVisibility());
        activity.findViewById(R.id.start).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
    }
}
