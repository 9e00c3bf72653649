/*
 * Hosts a SaveShareFragment as a child and relays its back and finish events to the callback set
 * by the owner. onViewCreated finds the child by the tag "saveAndShareFragment" or creates one,
 * and installs a fresh listener each time; subclasses decide when to show it. The isResumed flag
 * gates child fragment transactions, so they are committed only while state has not been saved.
 */
package garteto.brushpanel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Base for screens that show a SaveShareFragment as a child and pass back and finish events to
 * the callback.
 */
public class SaveShareHostFragment extends Fragment {

    protected SaveShareFragment saveShareFragment;
    protected SaveShareFragment.SaveShareListener callback;
    /**
     * True after onResume or onViewStateRestored, false after onSaveInstanceState or onStop.
     */
    private boolean isResumed;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupSaveShareFragment();

    }

    public void setCallback(SaveShareFragment.SaveShareListener saveShareListener) {
        this.callback = saveShareListener;
    }

    /**
     * Back goes to the child while it is added, otherwise to the callback; it reports the event as
     * handled in every case.
     */
    public boolean handleBack(){
        if (saveShareFragment.isAdded()) {
            saveShareFragment.consumesBack();
        } else if (callback != null) {
            callback.onBackPressed();
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        isResumed = false;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        isResumed = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isResumed = false;
    }

    private void setupSaveShareFragment() {

        // Reusing the tagged fragment keeps the child that the fragment manager restored after
        // recreation.
        saveShareFragment = (SaveShareFragment) getChildFragmentManager().findFragmentByTag("saveAndShareFragment");
        if (saveShareFragment == null) {
            saveShareFragment = new SaveShareFragment();
        }
        saveShareFragment.setListener(new SaveShareFragment.DefaultSaveShareListener(){

            @Override
            public void onBackPressed() {
                super.onBackPressed();
                if (isResumed && saveShareFragment != null && saveShareFragment.isAdded()) {
                    getChildFragmentManager().beginTransaction().remove(saveShareFragment).commit();
                }
            }

            @Override
            public void onFinish(boolean persistPngSave) {
                super.onFinish(persistPngSave);
                // Popping only while resumed avoids a transaction after state was saved; the
                // callback gets onFinish(false) whatever persistPngSave was.
                if (isResumed) {
                    getChildFragmentManager().popBackStack();
                }
                if (callback != null) callback.onFinish(false);
            }
        });
    }
}
