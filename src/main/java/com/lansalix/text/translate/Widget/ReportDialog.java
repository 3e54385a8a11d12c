/*
 * A confirmation dialog for reporting one news item. setNewsId must be called before it is shown.
 * OK passes that id to ContentManager.report, which sends the request and shows the outcome as a
 * toast; Cancel only closes the dialog.
 */
package com.lansalix.text.translate.Widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lansalix.text.translate.R;
import com.lansalix.text.translate.content.ContentManager;

/** Asks whether to report the news item, and sends the report. */
public class ReportDialog extends DialogFragment {
    private String newsId;

    public void setNewsId(String newsId) {
        this.newsId = newsId;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.report_news)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ContentManager.getInstance().report(newsId);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
