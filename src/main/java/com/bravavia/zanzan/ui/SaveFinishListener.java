/*
 * Ends a save attempt: success sets the view model's state to DONE and failure sets it to FAILED,
 * both posted to the main thread. The string passed to onSuccess is ignored.
 */
package com.bravavia.zanzan.ui;

public class SaveFinishListener implements TripViewModel.SaveCallback {
    public final TripViewModel viewModel;

    public SaveFinishListener(final TripViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public void onSuccess(String babyName) {
        TripViewModel.postToViewModel(viewModel, () -> viewModel.saveState.setValue(TripViewModel.TripState.DONE));
    }

    @Override
    public void fail() {
        TripViewModel.postToViewModel(viewModel, () -> viewModel.saveState.setValue(TripViewModel.TripState.FAILED));
    }
}
