// Stand-in for FlycoTabLayout's CustomTabEntity: the data of one CommonTabLayout tab
// (title and the two icon resource ids).
package com.flyco.tablayout.listener;

public interface CustomTabEntity {

    String getTabTitle();

    int getTabSelectedIcon();

    int getTabUnselectedIcon();
}
