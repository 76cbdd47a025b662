// Stand-in for Vungle's AdConfig (vungle publisher SDK): the play options; the app sets none.
package com.vungle.warren;

public class AdConfig {
}
