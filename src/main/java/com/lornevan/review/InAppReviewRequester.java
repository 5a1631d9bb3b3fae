/*
 * Asks the Play in-app review service for a review flow and, if one is granted, launches it on the
 * activity, then reports the outcome to the listener. requestReview must be called first, because
 * it stores the manager that onSuccess uses to launch the flow. All callbacks run on the executor
 * from PSVUtils.getUnityExecutor(). A failure in either the request or the launch reaches
 * onFailure, which calls onFailed().
 */
package com.lornevan.review;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.lornevan.base.PSVUtils;

class InAppReviewRequester implements OnSuccessListener<ReviewInfo>, OnFailureListener {
    private ReviewManager reviewManager;
    private final Activity activity;
    private final AppReviewListener reviewListener;

    InAppReviewRequester(Activity activity, AppReviewListener reviewListener) {
        this.activity = activity;
        this.reviewListener = reviewListener;
    }

    /**
     * Success listener for the launch task only; the Void result carries nothing, so it just
     * reports completion.
     */
    private void onFlowComplete(Void ignore) {
        this.reviewListener.onComplete();
    }

    public void requestReview() {
        this.reviewManager = ReviewManagerFactory.create(this.activity);
        this.reviewManager
                .requestReviewFlow()
                .addOnSuccessListener(PSVUtils.getUnityExecutor(), this)
                .addOnFailureListener(PSVUtils.getUnityExecutor(), this);
    }

    @Override
    public void onSuccess(ReviewInfo reviewInfo) {
        // The no-op check matches text in the ReviewInfo's string form, not a field.
        String resultText = reviewInfo.toString();
        Log.d("PSVInAppReview", "Received: " + resultText);
        // A no-op review info means the dialog would not be shown
        if (resultText.contains("isNoOp=true")) {
            Log.e("PSVInAppReview", "In-App dialog not allowed by Google.");
            this.reviewListener.onFailed();
        } else {
            this.reviewManager
                    .launchReviewFlow(this.activity, reviewInfo)
                    .addOnFailureListener(PSVUtils.getUnityExecutor(), this)
                    .addOnSuccessListener(PSVUtils.getUnityExecutor(), this::onFlowComplete);
        }
    }

    @Override
    public void onFailure(Exception exception) {
        Log.e("PSVInAppReview", "Review request failed: " + exception);
        this.reviewListener.onFailed();
    }
}
