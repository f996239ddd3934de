package com.lorlebex.pixometer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lorlebex.pixometer.base.BaseFragment;

public class InfoActivity extends FragmentActivity {

    private static final String TAG = "InfoActivity";

    private InfoFragment fragment;

    /**
     * View for Info Fragment
     *
     * @param context Context of activity which opens this activity
     * @param title   Title of the info screen
     * @param content Raw resource id of the content to show
     */
    public static void showActivity(Context context, String title, int content) {
        if (context == null) throw new IllegalArgumentException("Context is null");
        Intent intent = new Intent(context, InfoActivity.class);
        // Title and raw resource id travel under InfoFragment's keys and are handed on to
        // newInstance.
        intent.putExtra(InfoFragment.TITLE, title);
        intent.putExtra(InfoFragment.CONTENT, content);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        if (fragment == null) {
            // super.onCreate adds nothing because there is no FRAGMENT extra. A missing CONTENT
            // extra gives resource id 0.
            fragment = InfoFragment.newInstance(getIntent().getStringExtra(InfoFragment.TITLE), getIntent().getIntExtra(InfoFragment.CONTENT, 0));
            getFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
        }
    }

    @Override
    public BaseFragment getFragment() {
        return fragment;
    }

}
