package com.lansalix.text.translate;

import static com.lansalix.text.translate.TestSupport.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.lansalix.text.translate.Activity.ExitActivity;
import com.lansalix.text.translate.Activity.HomeActivity;
import com.lansalix.text.translate.Activity.PolicyActivity;
import com.lansalix.text.translate.Activity.StartUpActivity;
import com.lansalix.text.translate.util.DisplayUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartUpActivityTest {
    @Test
    public void firstLaunchAsksConsentAndStartOpensHome() {
        StartUpActivity activity = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.policy_container).getVisibility());
        idleFor(5000);
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.start).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(DisplayUtils.isPolicyAccepted());
    }

    @Test
    public void laterLaunchOpensHomeAfterTheDelay() {
        DisplayUtils.setPolicyAccepted();
        StartUpActivity activity = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.policy_container).getVisibility());
        idleFor(2000);
        assertNull(shadowOf(activity).getNextStartedActivity());
        idleFor(2000);
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingBeforeTheDelayOpensNothing() {
        DisplayUtils.setPolicyAccepted();
        Robolectric.buildActivity(StartUpActivity.class).setup().pause().stop().destroy();
        idleFor(4000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void policyLinkOpensThePolicy() {
        StartUpActivity activity = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        activity.findViewById(R.id.policy).performClick();
        assertEquals(PolicyActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    // Every extra has the one hidden key, so the push's title and content read as missing and the code stops there.
    @Test
    public void pushStopsWhereItReadsTheMissingContent() {
        Intent push = new Intent().putExtra(StringLookup.decode(""), true);
        StartUpActivity activity = Robolectric.buildActivity(StartUpActivity.class, push).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.policy_container).getVisibility());
        assertThrows(NullPointerException.class, () -> idleFor(3000));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void exitPageClosesAfterThreeSeconds() {
        ExitActivity activity = Robolectric.buildActivity(ExitActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.root).getAnimation());
        idleFor(3000);
        assertTrue(activity.isFinishing());
    }
}
