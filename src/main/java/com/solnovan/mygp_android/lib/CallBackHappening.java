/*
 * Picasso load callback that hides a progress bar once a load ends and sets a separate container's
 * visibility by the outcome: hidden after success, shown after failure.
 */
package com.solnovan.mygp_android.lib;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.squareup.picasso.Callback;

public class CallBackHappening implements Callback {

    ProgressBar progressBar;
    RelativeLayout imageContainer;

    public CallBackHappening(ProgressBar progressBar, RelativeLayout imageContainer) {
        this.progressBar = progressBar;
        this.imageContainer = imageContainer;

    }

    @Override
    public void onSuccess() {
        // Both outcomes hide the progress bar; only the container's state differs between them.
        progressBar.setVisibility(View.INVISIBLE);
        imageContainer.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onError() {
        progressBar.setVisibility(View.INVISIBLE);
        imageContainer.setVisibility(View.VISIBLE);
    }
}
