/*
 * Store screen of the home activity: a non-swipeable view pager whose pages come from
 * StorePagerAdapter, linked to the activity's own tab bar and toolbar. The host is cast to
 * HomeActivity in onAttach, which must run before onCreateView looks up the tabs and toolbar in
 * it. onActivityCreated then requests a runtime permission and reads store options from the
 * organisation response held by SessionUtility. It builds the adapter, sets the toolbar's collapse
 * mode by page count and may open on the blog page.
 */
package com.galridex.reader.fragments;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.galridex.reader.customviews.UnScrollableViewPager;
import com.galridex.reader.home.activities.HomeActivity;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.SessionUtility;

import org.json.JSONException;
import org.json.JSONObject;

import adapters.StorePagerAdapter;
import resources.IdRes;
import resources.LayoutRes;
import resources.StringRes;

public class StoreFragment extends Fragment {

	public TabLayout tabLayout;
	private UnScrollableViewPager viewPager;
	/**
	 * Set in onAttach; a host that is not a HomeActivity fails the cast there.
	 */
	private HomeActivity homeActivity;
	private Toolbar toolbar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(LayoutRes.store_fragment_v2,
				container, false);
		viewPager = view.findViewById(IdRes.store_home_viewpager);
		tabLayout = homeActivity.findViewById(IdRes.tabs);
		toolbar = homeActivity.findViewById(IdRes.toolbar);

		// The tab bar belongs to the activity and may be missing from its layout, hence the null
		// checks here and before it is linked to the pager.
		if (tabLayout != null) {
			tabLayout.setTabMode(TabLayout.MODE_FIXED);
			tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
		}

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		homeActivity = (HomeActivity) activity;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		boolean gateVersion = false ;
		boolean isBlogEnabled = false ;
		String storeTheme = null ;
		String landingScreen = null;
		String[] requiredPermissions = new String[] {
				Manifest.permission.WRITE_EXTERNAL_STORAGE
		};
		// From API 33 on, the notification permission is requested instead of storage, with
		// request code 1.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { requiredPermissions = new String[] { Manifest.permission.POST_NOTIFICATIONS }; }
		if (!AppUtils.hasPermissions(getActivity(), requiredPermissions))
			ActivityCompat.requestPermissions(getActivity(), requiredPermissions, 1);

		// Builds whose package-name resource contains either substring pass gateVersion as true to
		// the adapter.
		if (getResources().getString(StringRes.packageName).contains("gate") ||
				getResources().getString(StringRes.packageName).contains("upsc")) {
			gateVersion = true ;
		}
		SessionUtility sessionUtility = SessionUtility.getInstance(homeActivity);

		try{
			JSONObject androidOptionsObj = sessionUtility.getOrganisationResponse().getJSONObject("androidOptions");

			// The blog counts as enabled only when the blog option is true and its location is
			// "store", ignoring case; a missing androidOptions object throws, which leaves the
			// blog off and both the theme and landing screen null.
			if(androidOptionsObj.optBoolean("blog",false) &&
					androidOptionsObj.optString("blogLocation","").equalsIgnoreCase("store") )
				isBlogEnabled=true ;

			 landingScreen = androidOptionsObj.optString("landingScreen","");

			storeTheme = androidOptionsObj.optString("storeTheme","");
		}catch(JSONException ex){
			ex.printStackTrace();
		}


		StorePagerAdapter adapter = new StorePagerAdapter(
				getChildFragmentManager(), homeActivity ,
				gateVersion,isBlogEnabled,storeTheme);
		viewPager.setAdapter(adapter);

		// With three or more pages, all of them are kept alive; for example, 4 pages gives a limit
		// of 4. With one or two pages the pager's default applies.
		if (adapter.getCount() > 2)
			viewPager.setOffscreenPageLimit(adapter.getCount());

		// One page pins the toolbar (collapse mode 1); two or more use mode 0, so it moves with
		// the collapsing layout. Params of another type are first copied into collapsing-toolbar
		// params.
		if (adapter.getCount() == 1) {
			ViewGroup.LayoutParams layoutParams = toolbar.getLayoutParams();
			CollapsingToolbarLayout.LayoutParams params;
			if (layoutParams instanceof CollapsingToolbarLayout.LayoutParams) {
				params = (CollapsingToolbarLayout.LayoutParams) layoutParams;
			} else {
				params = new CollapsingToolbarLayout.LayoutParams(layoutParams);
			}
			params.setCollapseMode(1);
			toolbar.setLayoutParams(params);
			toolbar.requestLayout();
		} else {
			ViewGroup.LayoutParams layoutParams = toolbar.getLayoutParams();
			CollapsingToolbarLayout.LayoutParams params;
			if (layoutParams instanceof CollapsingToolbarLayout.LayoutParams) {
				params = (CollapsingToolbarLayout.LayoutParams) layoutParams;
			} else {
				params = new CollapsingToolbarLayout.LayoutParams(layoutParams);
			}
			params.setCollapseMode(0);
			toolbar.setLayoutParams(params);
			toolbar.requestLayout();
		}

		if (tabLayout != null)
			tabLayout.setupWithViewPager(viewPager);

		// Opens on page 1 only when the course store is on, there are at least two pages, the blog
		// sits in the store and the landing screen is "blog". landingScreen is read only once
		// isBlogEnabled is true, and that flag is set only after the options were read.
		if(sessionUtility.isCourseStoreEnabled() && adapter.getCount()>1 && isBlogEnabled && landingScreen.equalsIgnoreCase("blog"))
			viewPager.setCurrentItem(1);

	}

}
