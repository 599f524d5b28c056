/*
 * Lets the content tell PullToRefreshLayout whether a pull may start in each direction.
 */
package com.android.view.pullableview;

/**
 * Content of a PullToRefreshLayout: says when it may be pulled down (it is at its top) or up (it
 * is at its bottom).
 */
public interface Pullable {
    boolean canPullDown();

    boolean canPullUp();
}
