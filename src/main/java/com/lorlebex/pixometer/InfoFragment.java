/*
 * Shows a raw HTML resource in a WebView under a given screen title. newInstance stores the title
 * and resource id as arguments. onCreate inflates the view, sets the title and finds the WebView.
 * initUI reads the whole resource into a string and loads it, and initData just calls initUI.
 */
package com.lorlebex.pixometer;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lorlebex.pixometer.base.BaseFragment;

import java.io.IOException;
import java.io.InputStream;

public class InfoFragment extends BaseFragment {

    private static final String TAG = "InfoFragment";
    public static final String TITLE = "TITLE";
    public static final String CONTENT = "CONTENT";
    private WebView wvInfoView;
    private int contentID;
    private View view;


    public static InfoFragment newInstance(String title, int content) {
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putInt(CONTENT, content);

        InfoFragment fragment = new InfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public @Nullable View getView() {
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated in onCreate so initViews can find the WebView before onCreateView returns this
        // view.
        view = LayoutInflater.from(activity).inflate(R.layout.fragment_info, null, false);

        setHasOptionsMenu(true);

        activity.setTitleAndBackButton(getArguments().getString(TITLE), true);
        // Raw resource id read by initUI; it comes from the arguments set in newInstance.
        contentID = getArguments().getInt(CONTENT);

        initViews();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return view;
    }

    @Override
    public void initViews() {
        wvInfoView = (WebView) findViewById(R.id.wvInfoView);
    }

    @Override
    public void initUI() {

        String text = "";
        try {

            InputStream is = getResources().openRawResource(contentID);
            // available() is taken as the full resource length and sizes the buffer for a single
            // read; a shorter read is logged, and only the bytes actually read are used.
            int size = is.available();
            byte[] buffer = new byte[size];

            int charactersRead = is.read(buffer);
            is.close();

            if (charactersRead != size) {
                Log.e(TAG, "could not read correct number of characters from resource file");
            }

            // byte buffer into a string
            text = new String(buffer, 0, charactersRead);

        } catch (IOException e) {
            // On failure text keeps its empty initial value, so the WebView loads an empty page.
            e.printStackTrace();
        }

        String mime = "text/html; charset=utf-8";

        // Handed over as it is; loadData would read it as URL-encoded and cut it at a '#' or '%'.
        wvInfoView.loadDataWithBaseURL(null, text, mime, "utf-8", null);
    }

    @Override
    public void initData() {
        initUI();
    }
}
