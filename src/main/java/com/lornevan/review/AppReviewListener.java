package com.lornevan.review;

/**
 * Result of an in-app review request; exactly one of the two is called.
 */
public interface AppReviewListener {
    void onComplete();

    void onFailed();
}
