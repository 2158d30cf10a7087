/*
 * Empty class: it declares no fields, methods or constructors.
 */
package com.weltavia.livelink.ui.incomingcall;

public class InComingCallPresenter {
}
