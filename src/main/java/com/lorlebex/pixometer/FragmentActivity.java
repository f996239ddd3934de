/*
 * Hosts one BaseFragment and forwards to it the activity's result, back press, init and progress
 * callbacks. showActivity passes the fragment class in the intent, and onCreate creates it by
 * reflection. Subclasses instead override getFragment to return a fragment they add themselves.
 */
package com.lorlebex.pixometer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lorlebex.pixometer.base.BaseActivity;
import com.lorlebex.pixometer.base.BaseFragment;

public class FragmentActivity extends BaseActivity {

    public static final String FRAGMENT = "FRAGMENT";

    private BaseFragment fragment;

    /**
     * Displays passed fragment
     *
     * @param context Context of activity which opens fragment. If no Context is specified an IllegalArgumentException is thrown.
     * @param fragment Fragment class to be opened
     */
    public static void showActivity(Context context, Class fragment) {
        if (context == null) throw new IllegalArgumentException("Context is null");
        Intent intent = new Intent(context, FragmentActivity.class);
        intent.putExtra(FRAGMENT, fragment);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Subclasses launched without this extra get null here and return early, leaving the
        // layout and fragment to their own onCreate.
        Class fragmentClass = (Class)getIntent().getSerializableExtra(FRAGMENT);

        if (fragmentClass == null) return;

        try {
            // Uses the first declared constructor with no arguments; if it needs any, or creation
            // fails, the exception is printed and no layout is set.
            fragment = (BaseFragment) fragmentClass.getDeclaredConstructors()[0].newInstance();
            setContentView(R.layout.activity_fragment);
            getFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Fragment
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is delivered through getFragment, so subclasses route it to their own
        // fragment.
        getFragment().onActivityResult(requestCode, resultCode, data);
    }

    public BaseFragment getFragment() {
        return fragment;
    }

    /**
     * Base Methods
     */
    @Override
    public void initViews() {
        getFragment().initViews();
    }

    @Override
    public void initUI() {
        getFragment().initUI();
    }

    @Override
    public void initData() {
        getFragment().initData();
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the back press first; a true return means it handled it, and the
        // activity stays open.
        if (!getFragment().onBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * Show / Hide progress view
     *
     */
    @Override
    protected void progressVisibility() {
        super.progressVisibility();
        getFragment().progressVisibility();
    }
}
