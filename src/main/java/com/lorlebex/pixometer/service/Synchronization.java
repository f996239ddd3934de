/*
 * Starts a background sync run and reacts to its outcome as AsyncUpdate's listener. update
 * launches a new AsyncUpdate only when none is reported running and the device is connected. On
 * success, views are refreshed if stored data changed, and UpdateService is stopped once no sync
 * work remains. On failure, a toast reports the first non-null error.
 */
package com.lorlebex.pixometer.service;

import android.content.Context;
import android.util.Log;

import com.lorlebex.pixometer.R;
import com.lorlebex.pixometer.base.BaseActivity;
import com.lorlebex.pixometer.models.BaseErrorModel;
import com.lorlebex.pixometer.utils.AccountManager;
import com.lorlebex.pixometer.utils.Connectivity;
import com.lorlebex.pixometer.utils.DebugLog;
import com.lorlebex.pixometer.utils.Preferences;
import com.lorlebex.pixometer.utils.Utils;

import java.util.List;

public class Synchronization implements AsyncUpdate.SynchronizationListener {

	private Context mContext;
	
	private final String TAG = Synchronization.class.getName(); 
	
	public Synchronization(Context context) {
		mContext = context;
	}
	
	public void update() {		
		// Otherwise the request is skipped, not queued; a later alarm tick calls update again.
		if (!AsyncUpdate.isAlreadyUpdating() && Connectivity.isConnected()) {
			new AsyncUpdate(this).execute(mContext);
		} else {
			DebugLog.d(TAG, "Synchronization still running... Wait more! (Or we don't have connection)");
		}
	}
	
	@Override
	public void onSuccessSynchronization() {
		
		// user data has changed, so we refresh the views
		if( Preferences.getDataSetChanged() ){
			BaseActivity.notifyObservers();
			// Clearing the flag after notifying means observers are told once per batch of
			// changes, not on every later successful run.
			Preferences.setDataSetChanged(false);
		}
		
		// stop service if there are no more sync jobs remaining
		if( ! Preferences.getSyncNeeded() ){
			UpdateService.stopService(mContext);
			DebugLog.d(TAG, "Synchronization successful\nStopping Service");
		}else{
			DebugLog.d(TAG, "Synchronization successful\nIt will continue");
		}
	}

	@Override
	public void onFailureSynchronization(List<BaseErrorModel> errors) {
		
		for ( BaseErrorModel error : errors ) {
			
			if ( error == null ) {
				continue;
			}
			
			switch ( error.getErrorStatus() ) {
				// The empty block falls through, so an inactive-account login gets the same toast
				// and status refresh as ACCOUNT_INACTIVE.
				case LOGGED_INTO_INACTIVE_ACCOUNT: {
				}
				case ACCOUNT_INACTIVE: {
					
					Utils.showToast(mContext, String.format("%s: %s", mContext.getString(R.string.dialog_title_sync_failed), mContext.getString(R.string.dialog_message_account_inactive)));
					
					// refresh the stored account status
					try {
						// Exceptions from the status check are only logged, so the failure handler
						// still completes.
						AccountManager.sharedInstance().checkAccountStatus(mContext);
					} catch (Exception e) {
						Log.e(TAG, "Exception while trying to update account status after failed sync due to inactive account", e);
					}
					
					break;
				}
				case ACCOUNT_DOES_NOT_EXIST: {
					
					Utils.showToast(mContext, String.format("%s: %s", mContext.getString(R.string.dialog_title_sync_failed), mContext.getString(R.string.dialog_message_account_does_not_exist)));
					
					break;
				}
				default: {
					
					Utils.showToast(mContext, String.format("%s: %s", mContext.getString(R.string.dialog_title_sync_failed), error.getErrorMessage()));
					
					break;
				}
				
			}
			
			// only the first non-null error is shown
			break;
		}
	}

}
