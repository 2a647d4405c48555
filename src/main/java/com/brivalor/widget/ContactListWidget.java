/*
 * Builds a list of contact links from the station bundle: the links defined on the server, then an
 * optional support link appended at the end. A click on the support link opens an email draft
 * filled with app and device details when its Uri is mailto. Any other link, and a support link
 * with any other scheme, goes through launchLink.
 */
package com.brivalor.widget;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AbsListView;

import com.brivalor.util.ApplicationUtil;
import com.brivalor.util.StringUtil;

import java.util.ArrayList;

public abstract class ContactListWidget extends LinkListWidget {

	/**
	 * Compared by identity in onListItemClick. It is set in initListData only when both a label
	 * and an Uri exist.
	 */
	private Bundle mSupportLinkBundle;


	public ContactListWidget() {
	}


	@Override
	protected void initListData() {
		
		// Regular links defined on the server
		final ArrayList<Bundle> linkBundleList = getStation().getParcelableArrayList("LinkContactBundleArrayList");
		// setItems ends the loading state. addItem then calls refreshList again, so the support
		// link stays last unless a comparator and sort bundle reorder the list.
		setItems(linkBundleList);
		
		// Support link (last item)
		final String supportLabel = getResources().getString(getSupportEmailLabelId());
		final Uri supportUri = getStation().getParcelable("SupportUri");
		// Both are needed. Otherwise mSupportLinkBundle keeps its earlier value, which is null on
		// the first load.
		if(!StringUtil.isNullOrEmpty(supportLabel) && supportUri != null) {
			mSupportLinkBundle = new Bundle();
			mSupportLinkBundle.putString("Label", supportLabel);
			mSupportLinkBundle.putParcelable("Uri", supportUri);
			addItem(mSupportLinkBundle);
		}
	}
	


	@Override
	protected int getLabelId() {
		return R.string.widgetLib_contacts_label;
	}


	@Override
	public boolean shouldBeDisplayed(Bundle appBundle, Bundle stationBundle, Bundle widgetArgs) {

		if(stationBundle != null) {
			final ArrayList<Bundle> contactBundleList = stationBundle.getParcelableArrayList("LinkContactBundleArrayList");
			// Either server links or a support Uri is enough. The support label is only checked
			// later, in initListData.
			if((contactBundleList != null && !contactBundleList.isEmpty()) || stationBundle.getParcelable("SupportUri") != null) {
				return true;
			}
		}
		return false;
	}


	@Override
	public void onListItemClick(AbsListView listView, View view, int position, Bundle contactBundle) {

		// Click on the support link (last item if defined as a Uri attribute on the station element)
		if(contactBundle == mSupportLinkBundle) {
			sendSupportEmail();

		// Click on a regular contact link
		} else {
			launchLink(contactBundle);
		}
	}

	
	protected void sendSupportEmail() {
				
		final Uri uri = mSupportLinkBundle.getParcelable("Uri");
		// Any scheme other than mailto is opened like a regular link.
		if(!uri.getScheme().equals("mailto")) {
			launchLink(mSupportLinkBundle);
			
		} else {
			final Resources resources = getResources();
			
			// Build the message parameters
			final String appName = ApplicationUtil.getName(getActivity());
			final String appVersion = ApplicationUtil.getVersion(getActivity());
			final String deviceModel = Build.MANUFACTURER + " " + Build.MODEL;
			final String osName = "Android";
			final String osVersion = Build.VERSION.RELEASE;
	
			// Subject
			String subject = resources.getString(R.string.widgetLib_contacts_support_subject, appName);
			
			// Message
			String htmlMessage = resources.getString(R.string.widgetLib_contacts_support_message_html);
			htmlMessage = htmlMessage.replace("[APP_NAME]", appName);
			htmlMessage = htmlMessage.replace("[APP_VERSION]", appVersion);
			htmlMessage = htmlMessage.replace("[DEVICE_MODEL]", deviceModel);
			htmlMessage = htmlMessage.replace("[OS_NAME]", osName);
			htmlMessage = htmlMessage.replace("[OS_VERSION]", osVersion);
			
			// Replace the tokens
			subject = subject.replace("[APP_NAME]", appName);
			subject = subject.replace("[APP_VERSION]", appVersion);
			subject = subject.replace("[DEVICE_MODEL]", deviceModel);
			subject = subject.replace("[OS_NAME]", osName);
			subject = subject.replace("[OS_VERSION]", osVersion);
			
			final Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			// Html.fromHtml turns the HTML template into styled text for the email body.
			intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(htmlMessage));
			startActivity(intent);
		}
	}
	
	
	/**
	 * String resource id of the support link label. If it resolves to an empty string, no support
	 * link is added.
	 */
	public abstract int getSupportEmailLabelId();
}
