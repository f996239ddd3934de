/*
 * Three setup hooks. BaseActivity implements this interface and calls initData on every resume and
 * on notifyObservers.
 */
package com.lorlebex.pixometer.base;

public interface Initializable {
	public void initUI();
	public void initData();
	public void initViews();
}
