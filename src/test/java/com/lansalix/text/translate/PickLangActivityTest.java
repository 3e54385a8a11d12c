package com.lansalix.text.translate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.lansalix.text.translate.Activity.InputActivity;
import com.lansalix.text.translate.Activity.PickLangActivity;
import com.lansalix.text.translate.config.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PickLangActivityTest {
    private static PickLangActivity pick(InputActivity input, int viewId, int position) {
        input.findViewById(viewId).performClick();
        Intent intent = shadowOf(input).getNextStartedActivity();
        PickLangActivity activity = Robolectric.buildActivity(PickLangActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.language_list);
        assertEquals(AppState.getInstance().getLanguages().size(), list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void pickedLanguagesAndTheSwapShowOnInput() {
        ActivityController<InputActivity> controller = Robolectric.buildActivity(InputActivity.class).setup();
        InputActivity input = controller.get();
        TextView from = input.findViewById(R.id.language_from);
        TextView to = input.findViewById(R.id.language_to);
        assertEquals("English", from.getText().toString());
        assertEquals("Español", to.getText().toString());

        pick(input, R.id.language_to, 0);
        assertEquals(0, AppState.getInstance().getTargetLangIndex());
        assertEquals(0, AppState.getInstance().getSourceLangIndex());
        pick(input, R.id.language_from, 1);
        assertEquals(1, AppState.getInstance().getSourceLangIndex());
        assertEquals(0, AppState.getInstance().getTargetLangIndex());
        controller.pause().resume();
        assertEquals("Español", from.getText().toString());
        assertEquals("English", to.getText().toString());

        input.findViewById(R.id.transfer).performClick();
        assertEquals("English", from.getText().toString());
        assertEquals("Español", to.getText().toString());
        assertEquals(0, AppState.getInstance().getSourceLangIndex());
    }
}
