/*
 * Lists experiments fetched from a configurable endpoint, lets the user filter them by text and
 * pick a variant for each through SelectVariantActivity, and reports the chosen variants to
 * PAanalytics. The list is cached as JSON under "all_experiments" in the "com.renlenex.analytics"
 * preferences. A cached list is shown at once while a fresh copy loads, and both a new download
 * and each variant choice rewrite the cache. isLoading stays true only when no cache was found,
 * and it decides whether the spinner and the retry dialog appear.
 */
package com.renlenex.analytics.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renlenex.analytics.Experiment;
import com.renlenex.analytics.PAanalytics;
import com.renlenex.analytics.R;
import garteto.network.AnalyticsHttpClient;
import garteto.network.AnalyticsRequest;
import garteto.network.RequestCallback;
import garteto.experiments.ExperimentAdapter;
import garteto.experiment.model.Experiment2;
import garteto.experiment.model.ExperimentResponse;
import garteto.utils.AnalyticsUtils;
import garteto.utils.GsonProvider;

import java.util.ArrayList;
import java.util.List;

public class ExperimentsActivity extends Activity {

    /**
     * Request code matched in onActivityResult to recognise results from SelectVariantActivity.
     */
    private final int selectVariantRequestCode = 69;
    private Gson gson = GsonProvider.getGson();

    private ListView listView;
    private EditText searchField;
    private ProgressBar progressBar;
    private SharedPreferences prefs;

    private ExperimentAdapter adapter;
    /**
     * Full, unfiltered list; the adapter may hold a filtered subset of the same objects.
     */
    private List<Experiment2> experiments = new ArrayList<>();
    private boolean isLoading = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_experiments);

        if (getActionBar() != null) {
            getActionBar().setTitle("Experiments");
        }

        prefs = getSharedPreferences("com.renlenex.analytics", MODE_PRIVATE);

        listView = (ListView) findViewById(R.id.experiments_list);
        searchField = (EditText) findViewById(R.id.search);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        adapter = new ExperimentAdapter(getApplicationContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent selectVariant = new Intent(getApplicationContext(), SelectVariantActivity.class);
                // position indexes the adapter's current, possibly filtered, list. It is passed
                // along as index and returned unchanged, so onActivityResult updates the same row.
                selectVariant.putExtra("variants", GsonProvider.getGson().toJson(adapter.getExperiments().get(position).getVariants()));
                selectVariant.putExtra("selected", adapter.getExperiments().get(position).getSelectedIndex());
                selectVariant.putExtra("index", position);
                startActivityForResult(selectVariant, selectVariantRequestCode);
            }
        });

        // A cached list is shown immediately and isLoading turns false, which hides the spinner
        // and suppresses the retry dialog; loadExperiments still runs to refresh it.
        if (prefs.contains("all_experiments") && !prefs.getString("all_experiments", "").isEmpty()) {
            isLoading = false;
            experiments = gson.fromJson(prefs.getString("all_experiments", ""), new TypeToken<List<Experiment2>>() {
            }.getType());
            adapter.setExperiments(experiments);
            adapter.notifyDataSetChanged();
            listView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
        loadExperiments();

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                filterExperiments(editable.toString());
            }
        });

        // Restores the search text saved in onSaveInstanceState and applies it to the list.
        if (savedInstanceState != null && savedInstanceState.containsKey("search_state_text")) {
            String str = savedInstanceState.getString("search_state_text");
            searchField.setText(str);
            filterExperiments(str);
        }
    }

    private void filterExperiments(String query) {
        // Case-insensitive substring match on id or display name; for example, query "Btn" matches
        // id "checkout_btn_color". An empty query restores the full list.
        if (!query.isEmpty()) {
            List<Experiment2> result = new ArrayList<>();
            for (Experiment2 experiment : experiments) {
                if (experiment.getId().toLowerCase().contains(query.toLowerCase()) || experiment.getDisplayName().toLowerCase().contains(query.toLowerCase())) {
                    result.add(experiment);
                }
            }
            adapter.setExperiments(result);
            adapter.notifyDataSetChanged();
        } else {
            adapter.setExperiments(experiments);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This text is read back in onCreate after recreation.
        outState.putString("search_state_text", searchField.getText().toString());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == selectVariantRequestCode && resultCode == RESULT_OK) {
            // filterExperiments fills the adapter with the same Experiment2 objects held in
            // experiments, so selecting through the adapter also updates the entry saved below.
            adapter.getExperiments().get(data.getIntExtra("index", 0)).selectVariant(data.getStringExtra("variant"));
            adapter.notifyDataSetChanged();
            // All selected variants other than "none" are reported to PAanalytics before the cache
            // is rewritten.
            PAanalytics.INSTANCE.setInvolvedExperiments(getSelectedExperiments(), true);
            prefs.edit().putString("all_experiments", gson.toJson(experiments)).apply();
        }
    }

    public List<Experiment> getSelectedExperiments() {
        List<Experiment> experiments = new ArrayList<>();
        for (int i = 0; i < this.experiments.size(); i++) {
            Experiment2 experiment = this.experiments.get(i);
            // Index 0 of every variant list is the "none" entry added in loadExperiments, so
            // experiments left on it are skipped. For example, variants ["none", "A", "B"] with
            // selected index 2 yield an Experiment with variant "B".
            if (!"none".equals(experiment.getVariants().get(experiment.getSelectedIndex()))) {
                experiments.add(new Experiment(experiment.getId(), experiment.getVariants().get(experiment.getSelectedIndex())));
            }
        }
        return experiments;
    }

    public void loadExperiments() {
        // The spinner replaces the list only when nothing cached is on screen.
        if (isLoading) {
            progressBar.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
        // When offline, the dialog is shown and no request is sent.
        if (!AnalyticsUtils.isNetworkConnected(getApplicationContext())) {
            showRetryDialog();
            return;
        }
        // The base URL comes from the "experiments_url" preference or a built-in default, and the
        // query names the platform and this app's package.
        AnalyticsRequest request = new AnalyticsRequest(getSharedPreferences("com.renlenex.analytics", MODE_PRIVATE)
                .getString("experiments_url", "https://analytics.example/api/v1/experiments")
                + "?platform=android&app=" + getApplicationContext().getPackageName());
        AnalyticsHttpClient.getInstance(getApplicationContext()).getRequest(request, new RequestCallback() {
            @Override
            public void onSuccess(String responseBody, AnalyticsRequest request) {
                ExperimentResponse configResponse = gson.fromJson(responseBody, ExperimentResponse.class);
                // A response that parses but reports failure gets the same retry dialog as a
                // network error.
                if (!configResponse.isSuccess()) {
                    showRetryDialog();
                    return;
                }
                experiments = configResponse.getExperiments();
                for (Experiment2 experiment : experiments) {
                    // Prepends "none" so the first row means no variant; a variant PAanalytics
                    // already has for this id is then preselected.
                    experiment.getVariants().add(0, "none");
                    if (PAanalytics.INSTANCE.getExperimentVariant(experiment.getId()) != null) {
                        experiment.selectVariant(PAanalytics.INSTANCE.getExperimentVariant(experiment.getId()));
                    }
                }

                // UI updates are skipped once the activity is finishing, but the new list is still
                // cached below.
                if (!ExperimentsActivity.this.isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The current search, if any, is applied again to the new list.
                            filterExperiments(searchField.getText().toString());
                            if (isLoading) {
                                listView.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    });
                }
                // The fresh list, with its "none" entries and current selections, replaces the
                // cache.
                prefs.edit().putString("all_experiments", gson.toJson(experiments)).apply();
            }

            @Override
            public void onError(Exception e, AnalyticsRequest request) {
                showRetryDialog();
            }
        });
    }

    private void showRetryDialog() {
        // No dialog appears while cached data is shown or the activity is closing, so a failed
        // refresh leaves the cached list in place.
        if (!isLoading || isFinishing()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(ExperimentsActivity.this);
                builder.setMessage("Please check your internet connection")
                        .setPositiveButton("Retry?", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // Retry runs the whole load again, including the connectivity
                                // check.
                                loadExperiments();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                builder.create().show();
            }
        });
    }
}
