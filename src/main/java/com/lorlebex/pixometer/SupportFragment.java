/*
 * Shows the app's support screen: version details, a clickable FAQ link, contact text and a
 * spinner of support topics, with a button that opens a prefilled email. onCreate inflates the
 * layout once, sets the title and looks up the views. initData (through initUI) then fills the
 * texts and wires the button. On click, onSendMailButtonClicked builds a diagnostic body from
 * build, device and display values. Depending on the chosen topic's position, it appends account
 * details, camera details or both through getCameraDetails and getAccountDetails.
 */
package com.lorlebex.pixometer;

import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorlebex.pixometer.base.BaseFragment;
import com.lorlebex.pixometer.utils.AccountManager;
import com.lorlebex.pixometer.utils.Constants;
import com.lorlebex.pixometer.utils.DebugLog;

public class SupportFragment extends BaseFragment {

	private static final String TAG = "SupportFragment";

	/**
	 * Inflated once in onCreate; getView and onCreateView both return this same instance, so the
	 * view is not rebuilt when the fragment's view is recreated.
	 */
	private View view;
	private TextView tvAppName;
	private TextView tvAppVersion;
	private TextView tvFaqLink;
	private TextView tvContactSupport;
	private TextView tvSelectSupportTopic;
	private Spinner spnrSupportTopic;
	private Button btnSendEmail;

	@Nullable
	@Override
	public View getView() {
		return view;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflated without a parent, so the root's layout parameters from the XML are not resolved
		// against a container here.
		view = LayoutInflater.from(activity).inflate(R.layout.fragment_support, null, false);
		activity.setTitleAndBackButton(getString(R.string.action_support), true);
		// Runs right after inflation, so the views are looked up before initUI touches any of
		// them.
		initViews();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return view;
	}

	@Override
	public void initViews() {
		tvAppVersion = (TextView) findViewById(R.id.tvAppVersion);
		tvAppName = (TextView) findViewById(R.id.tvAppName);
		tvFaqLink = (TextView) findViewById(R.id.tvFaqLink);
		tvContactSupport = (TextView) findViewById(R.id.tvContactSupport);
		tvSelectSupportTopic = (TextView) findViewById(R.id.tvSelectSupportTopic);
		spnrSupportTopic = (Spinner) findViewById(R.id.spnrSupportTopic);
	}

	@Override
	public void initUI() {
		// The version line holds two name, version and build triples: the app's and the OCR
		// component's, both written as literals.
		tvAppVersion.setText(String.format("%s %s (%d), %s %s (%d)", getString(R.string.textview_version),
				"1.8.4", 941,
				getString(R.string.ocr), "3.3.1-beta4", 4159));

		// The movement method is what makes links in the HTML text respond to taps.
		tvFaqLink.setMovementMethod(LinkMovementMethod.getInstance());
		tvFaqLink.setLinksClickable(true);
		tvFaqLink.setText(Html.fromHtml(getString(R.string.textview_faq_link)));

		tvContactSupport.setMovementMethod(LinkMovementMethod.getInstance());
		tvContactSupport.setLinksClickable(true);
		tvContactSupport.setText(getString(R.string.textview_contact_support));

		// The topic prompt string holds a format placeholder that is filled with the send button's
		// own label.
		tvSelectSupportTopic.setText(String.format(getString(R.string.textview_select_support_topic),
				getString(R.string.button_send_email)));

		// The spinner's entries come from an array resource, and onSendMailButtonClicked picks
		// extra details by their position in that array.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity,
				R.array.spinner_support_topics, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnrSupportTopic.setAdapter(adapter);

		btnSendEmail = (Button) findViewById(R.id.btnSendMail);
		btnSendEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSendMailButtonClicked();
			}
		});
	}

	@Override
	public void initData() {
		initUI();
	}

	private void onSendMailButtonClicked() {
		// A mailto SENDTO intent limits the chooser to email apps and addresses the message to the
		// support constant.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
				"mailto", Constants.SUPPORT_EMAIL_ADDRESS, null));
		// The subject is the visible text of the selected topic, not its position.
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, spnrSupportTopic.getSelectedItem().toString());

		// Two leading line breaks and a dashed separator leave room for the user's message above
		// the diagnostic block.
		String emailBody = String.format("%n%n------------------%nAndroid version: %s", Build.VERSION.RELEASE);

		emailBody = emailBody.concat(String.format("%npixometer version: %s (%d)", "1.8.4",
				941));

		emailBody = emailBody.concat(String.format("%npixometer SDK version: %s (%d)", "3.3.1-beta4",
				4159));

		emailBody = emailBody.concat(String.format("%nDevice: %s (%s)", Build.MODEL, Build.DEVICE));

		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

		emailBody = emailBody.concat(String.format("%nDisplay resolution: %dx%d", dm.widthPixels, dm.heightPixels));

		// Append extra details depending on the selected support topic
		switch (spnrSupportTopic.getSelectedItemPosition()) {
			// Positions 0 and 1 add account details, 2 and 3 add camera details, and 4 adds both
			// in that order; any other position adds nothing, so a sixth topic at position 5 sends
			// only the base block.
			case 0:
			case 1:
				emailBody = getAccountDetails(emailBody);
				break;
			case 2:
			case 3:
				emailBody = getCameraDetails(emailBody);
				break;
			case 4:
				emailBody = getAccountDetails(emailBody);
				emailBody = getCameraDetails(emailBody);
				break;
			default:
				break;

		}

		emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);

		startActivity(Intent.createChooser(emailIntent,
				getString(R.string.chooser_email_app)));
	}

	private String getCameraDetails(String emailBody) {
		// Opens each camera in turn to read its flattened parameters, then reads its facing and
		// orientation; with zero cameras, only the count line is appended.
		int cameraCount = Camera.getNumberOfCameras();
		String cameraString = emailBody.concat(String.format("%nNumber of cameras: %d", cameraCount));
		for (int i = 0; i < cameraCount; i++) {
			Camera cam = null;
			try {
				cam = Camera.open(i);
				Camera.Parameters params = cam.getParameters();
				cameraString = cameraString.concat(String.format("%nCamera %d parameters:%n%s%n", i, params.flatten()));
			} catch (Exception e) {
				DebugLog.d(TAG, "Exception getting camera parameters: " + e.getMessage());
				cameraString = cameraString.concat(String.format("%nError getting camera parameters:%n%s%n", e.getMessage()));
			} finally {
				// An opened camera is released even when reading its parameters failed.
				if (cam != null) {
					cam.release();
				}
			}
			// Kept in its own try so the facing and orientation are still reported when opening
			// the camera failed, for example because another app holds it.
			try {
				final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
				Camera.getCameraInfo(i, cameraInfo);
				cameraString = cameraString.concat(String.format("%nCamera %d info: %nfacing %d, orientation %d%n",
						i, cameraInfo.facing, cameraInfo.orientation));
			} catch (Exception e) {
				DebugLog.d(TAG, "Exception getting camera info: " + e.getMessage());
				cameraString = cameraString.concat(String.format("%nError getting camera info:%n%s%n", e.getMessage()));
			}
		}
		return cameraString;
	}

	/**
	 * Returns the body unchanged when no shared AccountManager exists; otherwise it appends the
	 * email, user id, and the local and network account status.
	 */
	private String getAccountDetails(String emailBody) {
		String accountString = emailBody;
		AccountManager accountManager = AccountManager.sharedInstance();
		if (null != accountManager) {
			accountString = accountString.concat(String.format("%nAccount name: %s", accountManager.getUserEmail()));
			accountString = accountString.concat(String.format("%nUser id: %d", accountManager.getUserId()));
			accountString = accountString.concat(String.format("%nAccount status: %s (%s)",
					accountManager.getLocalAccountStatus(), accountManager.getNetworkAccountStatus()));
		}
		return accountString;
	}

}
