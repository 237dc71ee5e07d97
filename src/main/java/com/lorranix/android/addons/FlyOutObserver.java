package com.lorranix.android.addons;

import android.app.Activity;
import android.location.Location;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.HomeActivity;
import com.lorranix.android.MenuAdapter;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.ContactInfo;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.MenuItem;
import com.lorranix.android.xml.Response;

import org.simpleframework.xml.core.Persister;

import java.util.List;

/**
 * The fly-out (left drawer) of home screen 8: its header with the brand's contact buttons and its
 * list of menu items. It opens and closes, and takes the back press while open.
 */
public class FlyOutObserver {
	private final Activity act;
	private final SearchProvider _server;
	private final BrandingInformation _brandConfig;
	private final DrawerLayout drawer;
	private Location curentLocation;
	/** Brand the contact buttons reach: the lead found for brand level 1, else the home brand. */
	private BrandingInformation contactBrand;
	private boolean leadPending;

	public FlyOutObserver(Activity act, SearchProvider server, Location location) {
		this.act = act;
		this._server = server;
		this.curentLocation = location;
		this._brandConfig = SearchProvider.getHomeBrand();
		this.contactBrand = _brandConfig;
		this.drawer = (DrawerLayout) act.findViewById(R.id.drawer_layout);
		setupHeader();
	}

	/**
	 * Header by brand level: the agent's photo and name at level 4, the lead's branding looked up
	 * at the device position at level 1, the brand image otherwise.
	 */
	private void setupHeader() {
		View hdr = act.findViewById(R.id.home_left_drawer_header);
		hdr.setBackgroundColor(_brandConfig.getHeaderColor());
		int level = _brandConfig.getBrandLevel();
		View panel = hdr.findViewById(level == 4 || level == 1 ? R.id.agentPhotoLayout : R.id.brandingHeaderLayout);
		panel.setVisibility(View.VISIBLE);
		((TextView) hdr.findViewById(R.id.agentName)).setTextColor(_brandConfig.getHeaderTextColor());
		if (level == 4)
			showAgent(_brandConfig);
		else if (level == 1)
			requestLeadInfo();
		else
			((ImageView) panel.findViewById(R.id.headerImage)).setImageBitmap(_brandConfig.getHeaderImage());
		String phone = getPhone(_brandConfig);
		panel.findViewById(R.id.contactLayout).setVisibility(phone != null && phone.length() > 0 ? View.VISIBLE : View.GONE);
		panel.findViewById(R.id.textLayout).setVisibility(level == 4
				&& "true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("AGENT_CONTACT_SMS"))
				&& phone != null && phone.length() > 0 ? View.VISIBLE : View.GONE);
	}

	private void showAgent(BrandingInformation brand) {
		View panel = act.findViewById(R.id.agentPhotoLayout);
		ContactInfo ci = brand.getContactInfo();
		((TextView) panel.findViewById(R.id.agentName)).setText(ci != null ? ci.getName() : "");
		Image photo = ci != null ? ci.getAgentPhoto() : null;
		if (photo != null && photo.getImageURL() != null)
			new AQuery(panel).id(R.id.agentPhoto).image(photo.getImageURL() + "&height=" + ProjectUtil.getPixels(180)
					+ "&width=" + ProjectUtil.getPixels(180), true, true);
	}

	/** Asks GetLeadInfo for the lead at the device position; without a position it waits for one. */
	private void requestLeadInfo() {
		leadPending = curentLocation == null;
		if (leadPending)
			return;
		StringBuilder sb = new StringBuilder(DataProvider._baseUrl);
		sb.append("GetLeadInfo.action?outputType=LESS&guid=").append(ProjectUtil.getGuid(act))
				.append("&sigapp=").append(ProjectUtil.getSignatureAppId(act))
				.append("&origin=MAIN&showJSON=false&latitude=").append(curentLocation.getLatitude())
				.append("&longitude=").append(curentLocation.getLongitude());
		_server.doAQGet(act, sb, String.class, new AjaxCallback<String>() {
			@Override
			public void callback(String url, String xml, AjaxStatus status) {
				try {
					Response res = new Persister().read(Response.class, xml);
					contactBrand = new BrandingInformation(res.getBrinfo());
					showAgent(contactBrand);
				} catch (Exception e) {
					Log.i("FlyOutObserver", "Lead info: " + e);
				}
			}
		});
	}

	private static String getPhone(BrandingInformation brand) {
		ContactInfo ci = brand.getContactInfo();
		String phone = ci != null ? ci.getPhone() : null;
		return phone != null ? phone : brand.getBrandNumber();
	}

	/** Lists the fly-out's menu items; a tap closes the fly-out and does the item's action. */
	public void buildMenuItems(List<MenuItem> menuItems) {
		ListView lv = (ListView) act.findViewById(R.id.menuList);
		final AQuery listAQ = new AQuery(act);
		lv.setBackgroundColor(_brandConfig.getBackgroundColor2());
		lv.setAdapter(new MenuAdapter(menuItems, act, R.layout.home_menu_list_item) {
			@Override
			protected View populateView(int position, View convertView, ViewGroup parent) {
				MenuItem item = (MenuItem) getItem(position);
				TextView label = (TextView) convertView.findViewById(R.id.menuItem);
				label.setText(item.getName());
				label.setTextColor(_brandConfig.getTextColor2());
				Image img = item.getImage();
				View progress = convertView.findViewById(R.id.progressLayout);
				if (img != null) {
					listAQ.recycle(convertView).id(R.id.menuIcon).progress(R.id.progressLayout)
							.image(img.getImageURLWithHeightAndWidth() + "&timeStamp=" + img.getLastModifed(), true, true);
				} else {
					progress.setVisibility(View.GONE);
					convertView.findViewById(R.id.menuIcon).setVisibility(View.GONE);
				}
				convertView.setTag(item);
				return convertView;
			}
		});
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MenuItem item = (MenuItem) view.getTag();
				String label = item.getName();
				FlurryLogger.logFlurryEvent("01-Hamburger Menu", "Menu Items", label);
				CrashReporter.logCrashLyticsLog("Menu Icon:" + label + " pressed.");
				closeMenu(null);
				((HomeActivity) act).onClickActionWithoutLog(item, label);
			}
		});
	}

	// The fly-out opens and closes at once, without the slide.
	public void openMenu(View v) {
		drawer.openDrawer(Gravity.LEFT, false);
	}

	public void closeMenu(View v) {
		drawer.closeDrawer(Gravity.LEFT, false);
	}

	/** Closes an open fly-out; returns whether the back press was used for that. */
	public boolean onBackPressed() {
		if (drawer.isDrawerOpen(Gravity.START)) {
			closeMenu(null);
			return true;
		}
		return false;
	}

	/**
	 * The call, e-mail and text buttons reach the lead or the brand; anything else opens the
	 * contact dialog.
	 */
	public void onContact(View v) {
		int id = v != null ? v.getId() : View.NO_ID;
		BrandingInformation brand = contactBrand;
		if (id == R.id.contact) {
			ProjectUtil.doPhoneCall(getPhone(brand), null, act, brand, "F");
		} else if (id == R.id.email) {
			ProjectUtil.emailRealtor(act, null, "etype=I", brand.getEmail(), "0", brand, "F");
		} else if (id == R.id.text) {
			ProjectUtil.textRealtor(act, "etype=I", null, brand, "F");
		} else {
			ProjectUtil.displayContactDialog(act, brand, null, "etype=I", drawer.isDrawerOpen(Gravity.START) ? "F" : "M");
		}
	}

	/** A new position; a lead lookup waiting for one runs now. */
	public void setCurrentLocation(Location location) {
		curentLocation = location;
		if (leadPending)
			requestLeadInfo();
	}
}
