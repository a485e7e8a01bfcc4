// Stand-in for com.aspsine.swipetoloadlayout (SwipeToLoadLayout), written for this project,
// with only the members the app calls.
package com.aspsine.swipetoloadlayout;

/** Called when the user pulls the list down to refresh it. */
public interface OnRefreshListener {
    void onRefresh();
}
