/*
 * Shows a paged grid of the user's affiliate links or affiliate codes, selected by the IS_LINK
 * argument and optionally filtered by a title search from SEARCH_QUERY. onCreateView finds the
 * views, and onActivityCreated reads the arguments, builds a LinksAdapter over the shared links
 * list and starts the first load. The adapter reaches the fragment through the Listener methods
 * getSkip, loadLinks, shareText and copyText. Each load runs an AffiliateLinksLoadTask that
 * requests twelve items in the background, parses them into entities, and on the UI thread appends
 * them to links and refreshes the adapter.
 */
package com.galridex.reader.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import adapters.LinksAdapter;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.ApiClient;
import api.ApiResponse;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.AffiliateLinksEntity;
import com.galridex.reader.utility.AppConfig;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.ConfigKey;
import com.galridex.reader.utility.SessionUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import resources.IdRes;
import resources.IntegerRes;
import resources.LayoutRes;
import resources.StringRes;

/*
 * Fragment for listing the user's affiliate links or affiliate codes
 */

public class AffiliateLinksFragment extends Fragment implements LinksAdapter.Listener {

	private ApplicationLevel appLevel;
	private Context context;
	private SessionUtility session;

	private RecyclerView recyclerView;
	private ProgressBar progressBar;
	private ProgressBar footerProgressBar;
	private TextView noDataText;

	private LinksAdapter adapter;

	/**
	 * The same list instance is handed to the adapter, so items appended in showResult appear
	 * after refreshItems without building a new adapter.
	 */
	private ArrayList<AffiliateLinksEntity> links = new ArrayList<AffiliateLinksEntity>();

	/**
	 * Only the latest task is kept here; loadLinks cancels the previous one before starting
	 * another.
	 */
	private AffiliateLinksLoadTask loadTask;
	/**
	 * Set by loadLinks and read in onPreExecute to choose between advancing skip and resetting it,
	 * then cleared once a result is shown.
	 */
	private boolean loadingMore = false;
	private String searchQuery = "";
	/**
	 * Server offset in steps of 12 to match the request limit: the first load uses 0, the next
	 * "load more" uses 12, then 24.
	 */
	private int skip = 0;
	private boolean isLink = true;
	/**
	 * True only when SEARCH_QUERY was passed; it makes fetchLinks add the title query option.
	 */
	private boolean searching = false;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle arguments = getArguments();
		if (arguments != null) {
			// Bundle.getBoolean yields false for a missing key, so arguments without IS_LINK show
			// codes.
			isLink = arguments.getBoolean("IS_LINK");
			if (arguments.containsKey("SEARCH_QUERY")) {
				searching = true;
				searchQuery = arguments.getString("SEARCH_QUERY");
				// Starting a search from an empty list also makes the size check below trigger the
				// first load.
				links.clear();
			}
		}

		appLevel = ApplicationLevel.getInstance();
		if (getActivity() != null) {
			if (isLink) {
				getActivity().setTitle(appLevel.getLocalizedString(StringRes.affiliatelinks, "affiliatelinks"));
			} else {
				getActivity().setTitle(appLevel.getLocalizedString(StringRes.affiliatecodes, "affiliatecodes"));
			}
		}

		session = SessionUtility.getInstance(getActivity());

		adapter = new LinksAdapter(getActivity(), links, this, isLink);
		recyclerView.setAdapter(adapter);

		// The initial load runs only while the list is empty.
		if (links.size() == 0) {
			loadLinks(false);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View viewRoot = inflater.inflate(LayoutRes.store_courses_fragment, container, false);

		recyclerView = (RecyclerView) viewRoot.findViewById(IdRes.course_items_list);
		progressBar = (ProgressBar) viewRoot.findViewById(IdRes.course_progress_bar);
		footerProgressBar = (ProgressBar) viewRoot.findViewById(IdRes.course_footer_progress_bar);
		noDataText = (TextView) viewRoot.findViewById(IdRes.no_data_text);

		// Column count comes from an integer resource, so it can differ between screen
		// configurations.
		recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(IntegerRes.store_courses_columns_count_list)));

		return viewRoot;
	}

	/**
	 * Builds a code entry. The code text is stored as the link, and the title comes from the
	 * "course" array or is "All courses" when contentId is empty.
	 */
	private AffiliateLinksEntity parseCode(JSONObject jsonObj) throws JSONException {
		AffiliateLinksEntity item = new AffiliateLinksEntity();

		item.setLink(jsonObj.getString("code"));

		// Codes without a contentId get an empty string, meaning the code covers every course.
		String courseId = jsonObj.optString("contentId", "");
		item.setCourseId(courseId);

		// A code can cover several courses as a comma-separated contentId; the full string is kept
		// as the course id, but only the first id picks the thumbnail, e.g. "a1,b2" gives a cover
		// for "a1".
		if (courseId.contains(","))
			courseId = courseId.split(",")[0];
		item.setThumbnailUrl(AppConfig.INSTANCE.getApiUrl(ConfigKey.BASE_URL.name()) + "courses/" + courseId + "/cover?v=99");

		if (courseId.isEmpty()) {
			item.setTitle("All courses");
		} else {

			// If "course" is missing or is not an array, the title is left unset.
			if (jsonObj.has("course") && jsonObj.get("course") instanceof JSONArray) {
				JSONArray courses = jsonObj.getJSONArray("course");
				if (courses.length() > 1) {
					String courseTitle = "";
					// Titles A and B build ", A, B", and substring(1) keeps " A, B".
					for (byte b = 0; b < courses.length(); b += 1)
						courseTitle += ", " + courses.getJSONObject(b).getJSONObject("galridex:resource").getString("galridex:title");
					item.setTitle(courseTitle.substring(1));
				} else {
					// An empty "course" array throws here, and fetchLinks turns that into a
					// "false" result.
					item.setTitle(courses.getJSONObject(0).getJSONObject("galridex:resource").getString("galridex:title"));
				}
			}

		}

		return item;
	}

	private AffiliateLinksEntity parseLink(JSONObject jsonObj, String domain, String courseCode) throws JSONException {
		AffiliateLinksEntity item = new AffiliateLinksEntity();

		item.setCourseId(jsonObj.getString("_id"));
		item.setTitle(jsonObj.getJSONObject("galridex:resource").getString("galridex:title"));

		String link;
		if (domain.startsWith("http")) {
			link = domain + "/s/store/courses/description/" + item.getCourseId() + "--" + jsonObj.getJSONObject("galridex:resource").getString("galridex:courseUrl") + "?affCode=" + courseCode;
		} else {
			link = "https://" + domain + "/s/store/courses/description/" + item.getCourseId() + "--" + jsonObj.getJSONObject("galridex:resource").getString("galridex:courseUrl") + "?affCode=" + courseCode;
		}
		item.setLink(link);
		item.setThumbnailUrl(AppConfig.INSTANCE.getApiUrl(ConfigKey.BASE_URL.name()) + "courses/" + jsonObj.getString("_id") + "/cover?v=99");

		return item;
	}

	// CALLBACKS ========================================================= //

	@Override
	public int getSkip() {
		// Returns the offset of the most recently started load, which onPreExecute sets.
		return skip;
	}

	@Override
	public void loadLinks(boolean loadMore) {
		// This must be set before the task starts, because onPreExecute reads it to update skip.
		loadingMore = loadMore;
		if (loadTask != null) {
			// A cancelled AsyncTask does not run onPostExecute, so its fetched items are never
			// appended.
			loadTask.cancel(true);
		}
		loadTask = new AffiliateLinksLoadTask();
		// The thread pool lets this load run alongside other AsyncTasks instead of waiting on the
		// serial executor.
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void shareText(String text) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, text);
		// Wraps the send intent in a chooser with a localized title.
		Intent intent = Intent.createChooser(send, appLevel.getLocalizedString(StringRes.share, "share"));
		startActivity(intent);
	}

	@Override
	public void copyText(String text) {
		ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		// Puts the text on the clipboard as a plain-text clip labelled "Copied", then confirms
		// with a toast.
		ClipData clip = ClipData.newPlainText("Copied", text);
		clipboard.setPrimaryClip(clip);

		Toast.makeText(getActivity(), appLevel.getLocalizedString(StringRes.copied_to_clipboard,"copied_to_clipboard"), Toast.LENGTH_SHORT).show();
	}

	// TASKS ============================================================= //

	public class AffiliateLinksLoadTask extends AsyncTask<Void, Void, String> {

		/**
		 * Each task holds its own page of items until showResult merges them into links.
		 */
		private ArrayList<AffiliateLinksEntity> fetched = new ArrayList<AffiliateLinksEntity>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			noDataText.setVisibility(View.GONE);
			if (loadingMore) {
				// Advances by the same 12 that fetchLinks sends as "limit".
				skip += 12;
				progressBar.setVisibility(View.GONE);
				footerProgressBar.setVisibility(View.VISIBLE);
			} else {
				// A fresh load restarts at offset 0 and shows the full-screen spinner instead of
				// the footer one.
				skip = 0;
				progressBar.setVisibility(View.VISIBLE);
				footerProgressBar.setVisibility(View.GONE);
			}
		}

		@Override
		protected String doInBackground(Void... arg0) {
			return fetchLinks(arg0);
		}

		@Override
		protected void onPostExecute(String result) {
			showResult(result);
		}

		/**
		 * Returns "true" after parsing, "false" on a non-200 status or a JSON error, or the
		 * auth-mismatch text so that showResult can log the user out.
		 */
		private String fetchLinks(Void... arg0) {
			String strLog = "";
			// If the request throws, res keeps this placeholder with an empty body.
			ApiResponse res = new ApiResponse("", AppUtils.defaultResponseCode);

			Map<String, String> options = new HashMap<String, String>();
			// Requests 12 items at the current offset, sorted by createdDate with direction -1.
			options.put("limit", "12");
			options.put("skip", skip + "");
			options.put("sortBy", "createdDate");
			options.put("sortDir", "-1");

			if (searching) {
				try {
					JSONObject query = new JSONObject();
					// The search is sent as a JSON map keyed by the title path, e.g.
					// {"galridex:resource.galridex:title":"java"}.
					query.put("galridex:resource.galridex:title", searchQuery);
					options.put("queries", query.toString());
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
			}

			// The endpoint follows the mode chosen by IS_LINK.
			String urlAffiliateCode = isLink ? "users/affiliatelinks/get" : "users/affiliatecodes/get";
			try {
				res = ApiClient.getWithSession(urlAffiliateCode, options);
			} catch (IllegalStateException | IOException ex) {
				ex.printStackTrace();
			}

			// This exact body marks a session the server rejected; it is passed through unchanged.
			if (res.getBody().equals("Auth token do not match")) {
				strLog = "Auth token do not match";
				return strLog;
			}

			// The user's referral code becomes the affCode parameter of every generated link.
			String courseCode = session.getUserJsonString("referCode");

			if (res.getStatusCode() == 200) {
				try {
					JSONObject outLog = new JSONObject(res.getBody());
					JSONArray arrEntity = outLog.getJSONArray("data");
					// Items are collected here and later appended on the UI thread to the list
					// shared with the adapter, so a new page adds to the earlier ones.
					for (byte b = 0; b < arrEntity.length(); b += 1) {
						if (isLink) {
							fetched.add(parseLink(arrEntity.getJSONObject(b), session.getDomainName(), courseCode));
						} else {
							fetched.add(parseCode(arrEntity.getJSONObject(b)));
						}
					}
					strLog = "true";
				} catch (JSONException e) {
					e.printStackTrace();
					strLog = "false";
				}
			} else {
				strLog = "false";
			}
			return strLog;
		}

		private void showResult(String result) {
			// The page is appended before the attachment check, so the shared list keeps it even
			// if the fragment is no longer added.
			links.addAll(fetched);
			// Once detached there are no views or activity to update, so the UI work is skipped.
			if (!isAdded() || getActivity() == null) {
				return;
			}

			footerProgressBar.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			loadingMore = false;

			if (result.equals("Auth token do not match")) {
				// Cancels this task, clears the session and closes the host activity.
				this.cancel(true);
				session.logout("");
				getActivity().finish();
			} else if (result.equalsIgnoreCase("true")) {
				adapter.refreshItems();
				// The no-data message appears only when the whole list is empty, not just this
				// page.
				if (adapter.getItemCount() == 0) {
					noDataText.setText(appLevel.getLocalizedString(StringRes.no_data_found,"no_data_found"));
					noDataText.setVisibility(View.VISIBLE);
				}
			} else {
				Toast.makeText(getActivity(), appLevel.getLocalizedString(StringRes.somethingwentwrong,"somethingwentwrong"), Toast.LENGTH_LONG).show();
			}

			if (LinksAdapter.resetRequired)
				LinksAdapter.resetRequired = false;
		}

	}

}
