package com.lornevan.review;

import android.app.Activity;

/**
 * The Unity plugin's part: asks Play for an in-app review and prints the answer.
 */
public class ReviewExample implements AppReviewListener {

    public void ask(Activity activity) {
        // Each call makes a new requester. The answer arrives later through this listener.
        new InAppReviewRequester(activity, this).requestReview();
    }

    protected void print(String answer) {
        System.out.println("Review " + answer);
    }

    @Override public void onComplete() { print("onComplete"); }

    @Override public void onFailed() { print("onFailed"); }
}
