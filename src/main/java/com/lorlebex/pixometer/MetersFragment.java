/*
 * Shows the user's meters in a RecyclerView, together with a search field, a filter spinner in the
 * activity's toolbar, a sort menu, pull-to-refresh sync and barcode entry points. The view is
 * inflated once in onCreate and is then returned by both getView and onCreateView.
 * initExtraFeatures sets what is visible from the Module flags and the login state. initUI, run
 * through initData, builds the adapter and picks click handlers by login state. The current query
 * lives in searchText and survives recreation through the saved state; it drives adapter
 * filtering, app bar scrolling and whether the toolbar is shown, while filter and sort choices are
 * written to Preferences before the adapter is told to filter or sort.
 */
package com.lorlebex.pixometer;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.design.widget.AppBarLayout;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorlebex.meterreading.MeterReadingView;
import com.lorlebex.pixometer.adapters.MetersAdapter;
import com.lorlebex.pixometer.base.BaseActivity;
import com.lorlebex.pixometer.base.BaseFragment;
import com.lorlebex.pixometer.models.MeterModel;
import com.lorlebex.pixometer.service.UpdateService;
import com.lorlebex.pixometer.utils.AccountManager;
import com.lorlebex.pixometer.utils.Connectivity;
import com.lorlebex.pixometer.utils.DialogInputInterface;
import com.lorlebex.pixometer.utils.Module;
import com.lorlebex.pixometer.utils.Preferences;
import com.lorlebex.pixometer.utils.Utils;

import java.util.ArrayList;

public class MetersFragment extends BaseFragment {

    private static final String TAG = MetersFragment.class.getCanonicalName();
    /**
     * Bundle key under which onSaveInstanceState stores the current query.
     */
    private static String SEARCH_TEXT = "search_text";
    protected MetersAdapter adapter;
    RecyclerView mMetersRecycleView;
    private Button mAccountButton;
    protected AccountManager mAccountManager = null;
    private SearchView searchView;
    private Spinner spinner;
    private MenuItem order;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Current query; an empty string means no search is active, which keeps the toolbar shown and
     * lets the header scroll with the list.
     */
    private String searchText = "";
    /**
     * Root view inflated in onCreate, with no parent; the two overrides below return this same
     * instance rather than inflating a new one.
     */
    private View view;
    /**
     * Last state requested from showToolbar(boolean), starting as shown, so that a repeated
     * request does not start a second animation.
     */
    private boolean isToolbarShowing = true;

    @Override
    @Nullable
    public View getView() {
        return view;
    }

    /**
     * Ignores the inflater and container and hands back the view built in onCreate, so each call
     * returns the same instance.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAccountManager = AccountManager.sharedInstance();

        view = LayoutInflater.from(activity).inflate(R.layout.fragment_meters, null, false);

        // initViews must run first: initExtraFeatures, at the end of onCreate, uses
        // swipeRefreshLayout, and every later step looks up widgets in the view inflated just
        // above.
        initViews();

        initSearchField();

        // The restored query replaces the value that initSearchField just read from the
        // SearchView.
        if (savedInstanceState != null) {
            searchText = savedInstanceState.getString(SEARCH_TEXT, "");
        }

        // local barcode search feature
        if (MeterReadingView.isArchitectureSupported()) {
            findViewById(R.id.btnBarcode).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startBarcodeFinder();
                }
            });
            findViewById(R.id.meterSearch).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startBarcodeRecognition();
                }
            });
        } else {
            // Without architecture support, both barcode entry points are removed from the layout.
            findViewById(R.id.btnBarcode).setVisibility(View.GONE);
            findViewById(R.id.meterSearch).setVisibility(View.GONE);
        }

        // Runs last because it needs the views, the search field and the restored searchText to be
        // in place.
        initExtraFeatures();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebinds every row when the fragment starts again; skipped while no adapter has been
        // attached yet.
        if (mMetersRecycleView != null && mMetersRecycleView.getAdapter() != null) {
            mMetersRecycleView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The "account not active" banner shows only for a logged-in user whose account was never
        // active; it is recomputed on each resume with the same rule that initExtraFeatures uses.
        findViewById(R.id.account_not_active).setVisibility(mAccountManager.isLoggedIn() && !mAccountManager.accountWasOnceActive() ? View.VISIBLE : View.GONE);
    }

    /**
     * Reapplies the Module flags and the login state to the header, the menu, the spinner and the
     * list. It can run more than once, which is why the spinner setup guards against being
     * repeated.
     */
    public void initExtraFeatures() {
        findViewById(R.id.account_not_active).setVisibility(mAccountManager.isLoggedIn() && !mAccountManager.accountWasOnceActive() ? View.VISIBLE : View.GONE);

        // The options menu is requested only when sorting is allowed; order stays null until
        // onCreateOptionsMenu has run, hence the null check.
        setHasOptionsMenu(Module.canSort());

        if (order != null) {
            order.setVisible(Module.canSort());
        }

        findViewById(R.id.searchbar).setVisibility(Module.canSearch() && mAccountManager.isLoggedIn() ? View.VISIBLE : View.GONE);

        findViewById(R.id.meterSearch).setVisibility(Module.canScanBarcode() && mAccountManager.isLoggedIn() && MeterReadingView.isArchitectureSupported() ? View.VISIBLE : View.GONE);

        // With an empty query, focus moves to the header container so that the search field does
        // not hold it.
        if (Module.canSearch() && searchText.isEmpty()) {
            findViewById(R.id.parent).requestFocus();
        }

        swipeRefreshLayout.setEnabled(mAccountManager.isLoggedIn());

        // The header shows when search or barcode scanning is on, or always when logged out; for
        // example, a logged-in user with neither feature gets no header.
        boolean headerVisible = Module.canSearch() || Module.canScanBarcode() || !mAccountManager.isLoggedIn();
        findViewById(R.id.parent).setVisibility(headerVisible ? View.VISIBLE : View.GONE);
        initFilterSpinner();

        // Logging out discards any query, so the list is not left filtered by a stale search.
        if (!mAccountManager.isLoggedIn()) {
            searchView.setQuery("", false);
            searchText = "";
        }

        // The header scrolls away with the list only when logged in, with no query and a visible
        // header; typing "12" pins it by clearing the scroll flags.
        enableAppBarScroll(mAccountManager.isLoggedIn() && searchText.isEmpty() && headerVisible);
        if (searchText.isEmpty()) showToolbar(); else hideToolbar();
        
        if (adapter != null) {
            // Attaches the same adapter again and refreshes its templates before notifying, so
            // every row is rebound under the new settings.
            mMetersRecycleView.setAdapter(adapter);
            mMetersRecycleView.invalidate();
            adapter.refreshTemplates();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The header container must sit in an AppBarLayout, or the cast to AppBarLayout.LayoutParams
     * fails. The flags SCROLL and ENTER_ALWAYS let it scroll off with the list and come back on
     * any upward scroll; flags set to 0 pin it. setLayoutParams is called again so that the change
     * takes effect.
     */
    private void enableAppBarScroll(boolean enable) {
        final View parent = findViewById(R.id.parent);
        final AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) parent.getLayoutParams();

        if (enable) {
            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
        } else {
            params.setScrollFlags(0);
        }

        parent.setLayoutParams(params);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SEARCH_TEXT, searchText);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The sort item is kept in order so that initExtraFeatures can later change whether it is
        // visible.
        inflater.inflate(R.menu.menu_main_organize, menu);

        order = menu.findItem(R.id.action_order);
        order.setVisible(Module.canSort());

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Before any menu item is handled, the keyboard is closed and focus leaves the search
        // field.
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(findViewById(R.id.parent).getWindowToken(), 0);
        findViewById(R.id.parent).requestFocus();

        int id = item.getItemId();

        // Only the sort item is handled here; every other item goes to the superclass.
        if (id != R.id.action_order) {
            return super.onOptionsItemSelected(item);
        }

        showSortOptions(activity);

        return true;
    }

    public static MetersFragment newInstance() {
        return new MetersFragment();
    }


    @Override
    public void initViews() {
        mMetersRecycleView = (RecyclerView) findViewById(R.id.rvMeters);
        mMetersRecycleView.setLayoutManager(new LinearLayoutManager(activity));
        mAccountButton = (Button) findViewById(R.id.btnAccount);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
    }

    /**
     * Builds the adapter and its listeners; it returns early when the fragment is detached,
     * because everything below needs the hosting activity.
     */
    @Override
    public void initUI() {
        if (getActivity() == null || !isAdded()) {
            Log.w(TAG, "Fragment is no longer attached to an Activity. Not initializing UI.");
            return;
        }

        // The adapter is created and attached only once; later calls reuse it and just refresh it.
        if (adapter == null) {
            adapter = new MetersAdapter(activity);
            mMetersRecycleView.setAdapter(adapter);
        }
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                startSync();
            }
        });
        adapter.refresh();
        // The click handler is chosen by login state when initUI runs. Logged in, view type 1
        // starts a barcode meter reading after camera and storage permissions are granted, and
        // type 2 opens the meter's readings; other types do nothing.
        if (mAccountManager.isLoggedIn()) {
            adapter.setOnMeterClickListener(new MetersAdapter.OnMeterClickListener() {
                @Override
                public void onClick(final MeterModel meter, int viewType) {
                    switch (viewType) {
                        case 1:
                            activity.startAfterGotPermission(new Runnable() {
                                @Override
                                public void run() {
                                    ReadingDetailsActivity.startBarcodeMeterReadingForResult(activity, meter, false);
                                }
                            }, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            break;
                        case 2:
                            ReadingsActivity.showActivity(activity, meter);
                            break;
                        default:
                            break;
                    }
                }
            });
        } else {
            // Logged out, both view types 1 and 2 open ReadingDetailsActivity with true as the
            // last argument, and only after the camera and storage permissions are granted.
            adapter.setOnMeterClickListener(new MetersAdapter.OnMeterClickListener() {
                @Override
                public void onClick(final MeterModel meter, final int viewType) {
                    activity.startAfterGotPermission(new Runnable() {
                        @Override
                        public void run() {
                            switch (viewType) {
                                case 1:
                                case 2:
                                    ReadingDetailsActivity.showActivity(activity, meter, null, true);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            });
        }
        mAccountButton.setVisibility(mAccountManager.isLoggedIn() ? View.GONE : View.VISIBLE);
        mAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity.showActivity(activity);
            }
        });
        // Applies a query restored or typed before initUI ran, once the adapter has refreshed.
        if (Module.canSearch() && !searchText.isEmpty()) {
            adapter.filter(searchText);
        }
    }

    @Override
    public void initData() {
        initUI();
    }

    /**
     * Starts a sync only when the user is logged in, the account is not marked inactive or
     * deleted, and the device is online. Otherwise the message is picked in this order: offline,
     * then not logged in, then not activated. For example, online and logged in with a deleted
     * account gives toast_not_activated and a fresh status check.
     */
    protected void startSync() {
        boolean loggedIn = mAccountManager.isLoggedIn();
        boolean accountNotDeleted = mAccountManager.getNetworkAccountStatus() != AccountManager.Network_AccountStatus.Network_AccountStatus_InactiveOrDeleted;
        boolean connected = Connectivity.isConnected();

        if (!loggedIn || !accountNotDeleted || !connected) {
            String message = !connected ? getString(R.string.error_network_offline_short) : !loggedIn ? getString(R.string.toast_not_logged_in) :
                    getString(R.string.toast_not_activated);

            if (connected && loggedIn) {
                mAccountManager.checkAccountStatus(getActivity());
            }

            Utils.showSnackBar(view, message);

            // No sync was started, so the pull-to-refresh spinner is stopped here; on the success
            // path, progressVisibility controls it instead.
            swipeRefreshLayout.setRefreshing(false);

        } else {
            UpdateService.startService(activity.getApplicationContext());
            mAccountManager.checkAccountStatus(getActivity());
        }
    }

    @Override
    public void progressVisibility() {
        // Keeps the refresh indicator in step with the activity-wide progress flag.
        swipeRefreshLayout.setRefreshing(BaseActivity.showProgress);
    }

    private void initFilterSpinner() {
        // The spinner belongs to the activity's layout, not this fragment's, so it is null when
        // the activity has none, and then nothing happens.
        spinner = (Spinner) activity.findViewById(R.id.spinner);

        if (spinner != null) {
            if (Module.canFilter()) {
                spinner.setVisibility(View.VISIBLE);
                // Set up once per spinner: a new adapter selects entry 0, which would replace the
                // chosen filter on every refresh.
                if (spinner.getAdapter() != null) {
                    return;
                }
                // -1 is the ARGB value 0xFFFFFFFF (white), so the spinner background is multiplied
                // by white.
                spinner.getBackground().setColorFilter(-1, PorterDuff.Mode.MULTIPLY);
                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(activity, R.layout.spinner_item, getResources().getStringArray(R.array.filter)) {
                    @Override
                    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
                        View resultView = super.getDropDownView(position, convertView, parent);

                        // Only the row at the current selection gets the check mark; a recycled row
                        // loses the one it had.
                        if (spinner.getSelectedItemPosition() == position) {
                            ((AppCompatCheckedTextView) resultView).setCheckMarkDrawable(R.drawable.ic_action_read);
                        } else {
                            ((AppCompatCheckedTextView) resultView).setCheckMarkDrawable(null);
                        }

                        return resultView;
                    }
                };

                spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                        // The chosen position is stored first, so requestFilteredMeters reads the
                        // new filter. The closed spinner shows the short label; the zip entry's
                        // short label is a format string, filled here with an empty zip and later
                        // with the one entered.
                        Preferences.setFilter(position);
                        if (view != null) {
                            if (position != MetersAdapter.SHOW_ZIP) {
                                ((TextView) view).setText(getResources().getStringArray(R.array.filter_short)[position]);
                            } else {
                                String text = String.format(getResources().getStringArray(R.array.filter_short)[position], "");
                                ((TextView) view).setText(text);
                            }
                        }

                        // true lets picking the zip filter open the zip prompt instead of
                        // filtering right away.
                        requestFilteredMeters(true);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
                spinner.setAdapter(spinnerArrayAdapter);
                // A new spinner, e.g. after recreation, starts at the stored filter, not at entry 0.
                spinner.setSelection(Preferences.getFilter());

            } else {
                spinner.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The search field is kept expanded rather than collapsed to an icon, and its listener keeps
     * searchText in step with every edit.
     */
    private void initSearchField() {
        searchView = (SearchView) findViewById(R.id.search);
        searchView.setIconifiedByDefault(false);
        searchView.setIconified(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                searchText = query;
                boolean isCameraReady = MeterReadingView.isArchitectureSupported();
                // The barcode-search button is shown only while the query is empty and the camera
                // library is supported.
                findViewById(R.id.btnBarcode).setVisibility(query.isEmpty() && isCameraReady ? View.VISIBLE : View.GONE);
                enableAppBarScroll(query.isEmpty());

                // A non-empty query hides the account button and the toolbar and then filters.
                // Clearing it restores those controls and reapplies the current filter without
                // prompting for a zip code.
                if (!query.isEmpty()) {
                    findViewById(R.id.btnAccount).setVisibility(View.GONE);
                    hideToolbar();
                    if (adapter != null) {
                        adapter.filter(query);
                    }
                } else {
                    findViewById(R.id.meterSearch).setVisibility(Module.canScanBarcode() && mAccountManager.isLoggedIn() && isCameraReady ? View.VISIBLE : View.GONE);
                    findViewById(R.id.btnAccount).setVisibility(!mAccountManager.isLoggedIn() ? View.VISIBLE : View.GONE);
                    showToolbar();
                    requestFilteredMeters(false);
                }

                // Returning false leaves the SearchView's default handling in place.
                return false;
            }
        });
        searchText = searchView.getQuery().toString();

        ((ImageButton) findViewById(R.id.btnBarcode)).setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Below API 19 the action bar is simply shown; from API 19 on, the toolbar is animated back
     * in.
     */
    private void showToolbar() {
        if (Build.VERSION.SDK_INT < 19) {
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().show();
            }
        } else {
            showToolbar(true);
        }
    }

    private void hideToolbar() {
        if (Build.VERSION.SDK_INT < 19) {
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().hide();
            }
        } else {
            showToolbar(false);
        }
    }

    /**
     * Slides the toolbar over 350 ms and resizes its height on every frame. z runs from 0 to 1
     * when showing and from 1 to 0 when hiding, and is clamped to that range. The height is the
     * action bar size times the interpolated z, so it goes from 0 to full size when showing and
     * back to 0 when hiding.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void showToolbar(final boolean show) {
        if (isToolbarShowing == show) return;

        isToolbarShowing = show;

        final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);

        if (toolbar == null) {
            Log.e(TAG, "Could not show/hide toolbar as it could not be found!");
            return;
        }

        final FastOutSlowInInterpolator interpolator = new FastOutSlowInInterpolator();

        toolbar.animate().translationY(show ? 0 : -getToolBarHeight()).setInterpolator(interpolator)
                .setDuration(350).setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) toolbar.getLayoutParams();
                float fraction = animation.getAnimatedFraction();
                float z;
                z = show ? fraction : 1f - fraction;
                z = Math.min(1f, Math.max(0f, z));

                params.height = (int) (getToolBarHeight() * interpolator.getInterpolation(z));
                toolbar.setLayoutParams(params);
                toolbar.requestLayout();
            }
        }).start();
    }

    /**
     * Resolves the theme's actionBarSize to pixels, or -1 if the theme does not define it; the
     * TypedArray is recycled after it is read.
     */
    public int getToolBarHeight() {
        final int[] attrs = new int[]{R.attr.actionBarSize};
        final TypedArray ta = activity.obtainStyledAttributes(attrs);
        final int toolBarHeight = ta.getDimensionPixelSize(0, -1);
        ta.recycle();
        return toolBarHeight;
    }

    /**
     * The zip prompt opens only when the zip filter is selected and the caller asks for it;
     * otherwise the current query is applied again under the stored filter.
     */
    private void requestFilteredMeters(boolean showZipDialog) {
        if (Preferences.getFilter() == MetersAdapter.SHOW_ZIP && showZipDialog) {
            showFilterZipDialog();
        } else if (adapter != null) {
            adapter.filter(searchText);
        }
    }

    private void showFilterZipDialog() {
        // The prompt is prefilled with the stored zip. On input, the zip is saved, the list is
        // filtered and the spinner's label is filled with the new zip.
        AlertDialog dialog = Utils.showInputDialog(activity, getString(R.string.which_zip_code), null, InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS, Preferences.getFilterZip(), new DialogInputInterface.OnInputListener() {
            @Override
            public void onInput(String input) {
                Preferences.setFilterZip(input);
                adapter.filter(searchText);

                String text = String.format(getResources().getStringArray(R.array.filter_short)[MetersAdapter.SHOW_ZIP], Preferences.getFilterZip());
                ((TextView) spinner.getSelectedView()).setText(text);
            }
        });

        // The Cancel button and a cancel by back or an outside tap both go back to filter 0,
        // refresh the list and reset the spinner, so the zip filter is never left active without a
        // zip being confirmed.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Preferences.setFilter(0);
                adapter.refresh();
                if (spinner != null) {
                    spinner.setSelection(0);
                }
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Preferences.setFilter(0);
                adapter.refresh();
                if (spinner != null) {
                    spinner.setSelection(0);
                }
            }
        });
    }

    /**
     * The single-choice list opens with the stored sort checked; a choice is saved before the
     * adapter attached to the RecyclerView is told to sort, and the dialog is then closed.
     */
    private void showSortOptions(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.organize)
                .setSingleChoiceItems(R.array.sort, Preferences.getSort(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Preferences.setSort(which);

                        MetersAdapter adapter = (MetersAdapter) mMetersRecycleView.getAdapter();
                        adapter.sort();

                        dialog.dismiss();
                    }
                });
        AlertDialog d = builder.create();
        d.setCanceledOnTouchOutside(true);
        d.show();
    }

    /**
     * Opens CameraActivity without a meter after the permissions are granted; the last argument is
     * true when no user is logged in.
     */
    public void startBarcodeFinder() {
        activity.startAfterGotPermission(new Runnable() {
            @Override
            public void run() {
                CameraActivity.startBarcodeMeterReadingForResult(activity, null, !mAccountManager.isLoggedIn());
            }
        }, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Like startBarcodeFinder, but it opens ReadingDetailsActivity with a new, empty MeterModel.
     */
    public void startBarcodeRecognition() {
        activity.startAfterGotPermission(new Runnable() {
            @Override
            public void run() {
                ReadingDetailsActivity.startBarcodeMeterReadingForResult(activity, new MeterModel(), !mAccountManager.isLoggedIn());
            }
        }, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a LoginActivity result with LOGOUT=true is handled: it empties the list and
        // clears the search.
        if (requestCode == LoginActivity.REQUEST_CODE && intent != null) {
            if (intent.hasExtra("LOGOUT") && intent.getBooleanExtra("LOGOUT", false)) {
                adapter.onDataReceived(new ArrayList<MeterModel>());
                searchView.setQuery("", false);
                searchText = "";
            }
        }
    }

    /**
     * With search enabled, back is consumed when the search field has focus: an empty query just
     * drops focus, and a non-empty one is cleared first. Otherwise it returns false, and without
     * search the superclass decides.
     */
    @Override
    public boolean onBackPressed() {
        if (Module.canSearch()) {
            if (searchView.hasFocus() && searchText.isEmpty()) {
                findViewById(R.id.parent).requestFocus();
                return true;
            } else if (searchView.hasFocus() && !searchText.isEmpty()) {
                searchView.setQuery("", false);
                findViewById(R.id.parent).requestFocus();
                return true;
            }
        } else {
            return super.onBackPressed();
        }

        return false;
    }
}
