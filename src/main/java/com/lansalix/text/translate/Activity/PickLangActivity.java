/*
 * Lists the AppState languages by name, stores the tapped row's position as the source or target
 * index, then closes. The names are added in list order, so a row's position is its language
 * index.
 */
package com.lansalix.text.translate.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lansalix.text.translate.R;
import com.lansalix.text.translate.StringLookup;
import com.lansalix.text.translate.config.AppState;

import java.util.ArrayList;
import java.util.List;

/** Lists the languages; the one tapped becomes the source (601) or the target (602) language. */
public class PickLangActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_lang);
        // Only the extra value 602 picks the target; a missing extra falls back to 601, and every
        // other value picks the source.
        final boolean target = getIntent().getIntExtra(StringLookup.decode(""), 601) == 602;
        List<String> names = new ArrayList<>();
        for (AppState.LanguageEntry language : AppState.getInstance().getLanguages()) {
            names.add(language.getName());
        }
        ListView list = findViewById(R.id.language_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (target) {
                    AppState.getInstance().setTargetLangIndex(position);
                } else {
                    AppState.getInstance().setSourceLangIndex(position);
                }
                // The choice is already stored when the screen closes, so whatever reads AppState
                // next sees it.
                finish();
            }
        });
    }
}
