// Stand-in for FlycoTabLayout's OnTabSelectListener, under the names its callers use:
// a = a tab was selected, b = the current tab was tapped again.
package com.flyco.tablayout.listener;

public interface OnTabSelectListener {

    void a(int position);

    void b(int position);
}
