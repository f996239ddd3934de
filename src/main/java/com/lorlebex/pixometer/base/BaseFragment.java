/*
 * Base for fragments hosted by a BaseActivity. It keeps the host activity cast to that type when
 * created, gives empty defaults for progress display and back handling, and requires the same
 * three setup hooks that Initializable declares. If the host is not a BaseActivity, the cast in
 * onCreate fails.
 */
package com.lorlebex.pixometer.base;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

public abstract class BaseFragment extends Fragment {

	protected BaseActivity activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (BaseActivity) getActivity();
	}

	public void progressVisibility(){}

	/**
	 * Returning false by default means the fragment did not handle the back press.
	 */
	public boolean onBackPressed(){
		return false;
	}

	/**
	 * Returns null before the fragment's view exists or after it is destroyed.
	 */
	protected View findViewById(int id){
		if (getView()!=null)
			return getView().findViewById(id);
		else
			return null;
	}

	public abstract void initUI();
	public abstract void initData();
	public abstract void initViews();

}
