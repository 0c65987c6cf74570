/*
 * Handles the result of the record-creation step. A non-empty value is stored in the view model's
 * babyName, the state is set to SAVING and the continuation runs the save; a null or empty value,
 * or a failure, sets FAILED.
 */
package com.bravavia.zanzan.ui;

public class NameFetchListener implements TripViewModel.SaveCallback {
    public final TripViewModel viewModel;
    public final Runnable continuation;

    public NameFetchListener(final TripViewModel viewModel, final Runnable continuation) {
        this.viewModel = viewModel;
        this.continuation = continuation;
    }


    @Override
    public void onSuccess(String babyName) {
        // Work is posted through postToViewModel, so it runs on the main thread and is dropped
        // once the view model is cancelled.
        TripViewModel.postToViewModel(viewModel, () -> {
            if (babyName == null || babyName.isEmpty()) {
                viewModel.saveState.setValue(TripViewModel.TripState.FAILED);
                return;
            }
            viewModel.babyName = babyName;
            viewModel.saveState.setValue(TripViewModel.TripState.SAVING);
            continuation.run();
        });
    }

    @Override
    public void fail() {
        TripViewModel.postToViewModel(viewModel, () -> viewModel.saveState.setValue(TripViewModel.TripState.FAILED));
    }
}
