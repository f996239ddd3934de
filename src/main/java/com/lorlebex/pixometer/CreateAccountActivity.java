package com.lorlebex.pixometer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lorlebex.pixometer.base.BaseFragment;

public class CreateAccountActivity extends FragmentActivity {

    private static final String TAG = "CreateAccountActivity";
    private CreateAccountFragment fragment;

    /**
     * Displays CreateAccountActivity
     *
     * @param context Context of activity which opens this activity
     */
    public static void showActivity(Context context) {
        if (context == null) throw new IllegalArgumentException("No context provided");
        Intent intent = new Intent(context, CreateAccountActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // FragmentActivity.onCreate finds no FRAGMENT extra in this intent and returns without
        // adding anything, so this class sets the content view and adds its own fragment.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        // After recreation the restored fragment, with its entered data, is kept; a new one is
        // added only when R.id.content holds none.
        fragment = (CreateAccountFragment) getFragmentManager().findFragmentById(R.id.content);
        if (fragment == null) {
            fragment = CreateAccountFragment.newInstance();
            getFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
        }
    }

    @Override
    public BaseFragment getFragment() {
        return fragment;
    }

}
