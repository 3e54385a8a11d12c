/*
 * A ProgressBar set to indeterminate, so it spins without a progress value.
 */
package com.lansalix.text.translate.Widget;

import android.content.Context;
import android.widget.ProgressBar;

/** The spinner shown while the news list refreshes or loads more. */
public class LoadingView extends ProgressBar {
    public LoadingView(Context context) {
        super(context);
        setIndeterminate(true);
    }
}
