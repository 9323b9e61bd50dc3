/*
 * Callback whose single method receives an IAPConnectUtilsManage.InstancelIAPUtils presenter.
 */
package com.dorroria.ui.IPAEvent;

import com.dorroria.ui.GoogleIAPUtils.IAPConnectUtilsManage;

public interface IAPCallback {
	void connectIAP(IAPConnectUtilsManage.InstancelIAPUtils payPresenter);
}
