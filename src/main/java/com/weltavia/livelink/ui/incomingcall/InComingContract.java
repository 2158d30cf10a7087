/*
 * Groups package-private view and presenter interfaces that add nothing to their bases; the view
 * is bound to this presenter type.
 */
package com.weltavia.livelink.ui.incomingcall;

import com.weltavia.livelink.ui.base.BasePresenter;
import com.weltavia.livelink.ui.base.BaseView;

public class InComingContract {


    interface View extends BaseView<Presenter> {

    }


    interface Presenter extends BasePresenter {


    }
}
