// Stand-in for FlycoTabLayout's OnTabSelectListener: onTabSelect = a tab was selected,
// onTabReselect = the current tab was tapped again.
package com.flyco.tablayout.listener;

public interface OnTabSelectListener {

    void onTabSelect(int position);

    void onTabReselect(int position);
}
