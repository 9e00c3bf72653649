/*
 * Shows one experiment's variants as a single-choice list with the current one checked. On a tap,
 * it returns the chosen variant string with the caller's index and finishes.
 */
package com.renlenex.analytics.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.renlenex.analytics.R;
import garteto.utils.GsonProvider;

import java.util.List;

public class SelectVariantActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_variant);

        if (getActionBar() != null) {
            getActionBar().setTitle("Variants");
        }

        // variants arrives as a JSON string array that includes the leading "none" entry added by
        // ExperimentsActivity.
        final List<String> variants = GsonProvider.getGson().fromJson(getIntent().getStringExtra("variants"), new TypeToken<List<String>>() {
        }.getType());
        int selected = getIntent().getIntExtra("selected", 0);

        ListView listView = (ListView) findViewById(R.id.variants_list);

        listView.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, variants));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // selected is a position in that array, matching the caller's selected index.
        listView.setItemChecked(selected, true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent result = new Intent();
                result.putExtra("variant", variants.get(position));
                // index is not used here; it is echoed back, defaulting to 0, so the caller can
                // tell which experiment the choice belongs to.
                result.putExtra("index", getIntent().getIntExtra("index", 0));

                // ExperimentsActivity checks for RESULT_OK before applying the choice.
                setResult(RESULT_OK, result);
                finish();
            }
        });

        listView.setItemsCanFocus(true);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        setContentView(listView);
    }
}
