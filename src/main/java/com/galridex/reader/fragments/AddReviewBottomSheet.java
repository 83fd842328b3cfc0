/*
 * Bottom sheet where a user rates a course with stars, writes optional text and posts it; the
 * course id travels in the fragment arguments under "COURSE_ID". Star clicks turn the submit
 * button on or off, and a post click starts a PostReviewTask that sends the form on a pool thread.
 * Its result, back on the main thread, either swaps the sheet to the thank-you state or dismisses
 * it with a toast. The post, cancel and dismiss handlers all branch on whether the thank-you
 * layout is visible. A listener must be set with setListener before posting works, and it hears
 * about "View Review" taps and dismissals after a submission.
 */
package com.galridex.reader.fragments;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.idlestar.ratingstar.RatingStarView;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.AppPreferences;

import java.util.HashMap;
import java.util.Map;

import api.ApiClient;
import api.ApiResponse;
import resources.ColorRes;
import resources.IdRes;
import resources.LayoutRes;
import resources.StringRes;
import resources.StyleResources;

public class AddReviewBottomSheet extends BottomSheetDialogFragment {

	/**
	 * Callbacks to the host, fired only once the sheet is in its thank-you state.
	 */
	public interface ReviewSheetListener {
		/** Called when the user taps "View Review". */
		void onViewReview();
		/** Called when the sheet is dismissed after a review was submitted. */
		void onDismissed();
	}

	// ── Views ─────────────────────────────────────────────────────────────────
	private RatingStarView ratingBar;
	private AppCompatEditText reviewEditText;
	private MaterialButton postButton;
	private MaterialButton cancelButton;
	private ProgressBar progressBar;
	private LinearLayoutCompat ratingLayout;
	private LinearLayoutCompat submittedLayout;

	// ── State ─────────────────────────────────────────────────────────────────
	private ApplicationLevel appLevel;
	private String courseId;
	/**
	 * The review request in flight, if any; a new post click cancels it before starting another.
	 */
	private PostReviewTask submitTask;
	private ReviewSheetListener listener;

	// ── Constructor ───────────────────────────────────────────────────────────

	/** The fragment framework recreates the sheet with this one; the course id is in its arguments. */
	public AddReviewBottomSheet() {
	}

	public AddReviewBottomSheet(String courseId) {
		// The course id is kept in this field and in the fragment's arguments, so a recreated
		// sheet has it too.
		this.courseId = courseId;
		Bundle args = new Bundle();
		args.putString("COURSE_ID", courseId);
		setArguments(args);
	}

	public void setListener(ReviewSheetListener listener) {
		this.listener = listener;
	}

	// ── Theme ─────────────────────────────────────────────────────────────────

	@Override
	public int getTheme() {
		return StyleResources.CustomBottomSheetDialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both constructors end up here with the id read from the arguments, so a sheet rebuilt by
		// the framework gets the same course id as one built with the id directly.
		courseId = requireArguments().getString("COURSE_ID");
		setStyle(DialogFragment.STYLE_NORMAL, StyleResources.DialogStyle);
	}

	// ── Views creation ────────────────────────────────────────────────────────

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(LayoutRes.add_review_bottom_sheet, container, false);
		bindViews(view);
		applyStrings();
		setupListeners();
		return view;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	// ── Public methods ────────────────────────────────────────────────────────

	public void enableSubmit() {
		// Primary tint, white text and clicks on; used once a star rating is chosen and again
		// after each request finishes. Like disableSubmit, it resets the label to the submit text.
		postButton.setTextColor(getResources().getColor(ColorRes.white));
		postButton.setBackgroundTintList(
				ContextCompat.getColorStateList(getActivity(), ColorRes.colorPrimary));
		postButton.setEnabled(true);
		postButton.setText(appLevel.getString(StringRes.submit, "submit"));
	}

	public void disableSubmit() {
		// Grey look with clicks off, chosen while the rating is zero.
		postButton.setTextColor(getResources().getColor(ColorRes.gray2));
		postButton.setBackgroundTintList(
				ContextCompat.getColorStateList(getActivity(), ColorRes.gray));
		postButton.setEnabled(false);
		postButton.setText(appLevel.getString(StringRes.submit, "submit"));
	}

	/** Swaps the sheet from "input" state to "thank you" state. */
	public void showThankYou() {
		ratingLayout.setVisibility(View.GONE);
		submittedLayout.setVisibility(View.VISIBLE);
		// In this state the cancel button reads "View Review" and the post button "Done";
		// onCancelClicked and onPostClicked tell these roles apart by the visibility of
		// submittedLayout.
		cancelButton.setText(appLevel.getString(StringRes.view_review, "view_review"));
		postButton.setText(appLevel.getString(StringRes.done, "done"));
	}

	// ── Private helpers ───────────────────────────────────────────────────────

	private void bindViews(View view) {
		ratingBar = view.findViewById(IdRes.add_user_rating_bar);
		reviewEditText = view.findViewById(IdRes.add_review_edit_text);
		postButton = view.findViewById(IdRes.post_review_button);
		ratingLayout = view.findViewById(IdRes.ll_rating);
		submittedLayout = view.findViewById(IdRes.ll_rating_submitted);
		cancelButton = view.findViewById(IdRes.btn_cancel);
		progressBar = view.findViewById(IdRes.progress_bar);
		// The spinner stays hidden until a post starts.
		progressBar.setVisibility(View.GONE);
		appLevel = ApplicationLevel.getInstance();
	}

	private void applyStrings() {
		postButton.setText(appLevel.getString(StringRes.submit, "submit"));
		// Button text is upper-cased only for builds whose package-name resource contains this
		// substring.
		if (getString(StringRes.packageName).contains("stucor")) {
			postButton.setAllCaps(true);
		}

		reviewEditText.setHint(
				appLevel.getString(StringRes.write_a_review_hint, "write_a_review_hint"));
	}

	private void setupListeners() {
		// Checks the rating 200 ms after each click on the star view: any rating above zero, such
		// as 0.5, enables submit, and 0 disables it.
		ratingBar.setOnClickListener(v -> new Handler().postDelayed(() -> {
			if (ratingBar.getRating() > 0) {
				enableSubmit();
			} else {
				disableSubmit();
			}
		}, 200));

		postButton.setOnClickListener(v -> onPostClicked(v));
		cancelButton.setOnClickListener(v -> onCancelClicked(v));
	}

	private void onPostClicked(View view) {
		// Ignore clicks until a listener is set
		if (listener == null) return;

		// If already in thank-you state, just dismiss
		if (submittedLayout.getVisibility() == View.VISIBLE) {
			dismiss();
			return;
		}

		// Normal submit flow
		postButton.setTextColor(getResources().getColor(ColorRes.colorPrimary));
		postButton.setEnabled(false);
		progressBar.setVisibility(View.VISIBLE);

		if (submitTask != null) submitTask.cancel(true);
		// The star value is truncated to a whole number, so 4.5 stars is sent as 4; the text may
		// be empty.
		submitTask = new PostReviewTask((int) ratingBar.getRating());
		submitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				reviewEditText.getText().toString());
	}

	private void onCancelClicked(View view) {
		// Because the thank-you state is checked here, the dismiss() below also fires onDismissed
		// through onDismiss, after onViewReview.
		if (submittedLayout.getVisibility() == View.VISIBLE) {
			// Tapped "View Review" — notify the listener
			listener.onViewReview();
		}
		// Either way, dismiss the sheet
		dismiss();
	}

	@Override
	public void onDismiss(@NonNull DialogInterface dialog) {
		super.onDismiss(dialog);

		// Fires on every dismissal made in the thank-you state, whether it came from Done or from
		// View Review.
		if (submittedLayout.getVisibility() == View.VISIBLE) {
			listener.onDismissed();
		}
		// If still in input state, do nothing
	}

	// ── Network task ──────────────────────────────────────────────────────────

	public class PostReviewTask extends AsyncTask<String, Void, String> {

		/**
		 * Rating captured when the post button was clicked, not read again later.
		 */
		int rating;

		private PostReviewTask(int rating) {
			this.rating = rating;
		}

		@Override
		protected String doInBackground(String... params) {
			return submitReview(params);
		}

		@Override
		protected void onPostExecute(String status) {
			handleSubmitResult(status);
		}

		// ---------------------------------------------------------------

		protected String submitReview(String... params) {
			// Returns one of three codes: "no_internet" when there is no network, "true" for an
			// HTTP 200 reply, and "false" for any other status or any exception.
			String status = "";
			try {
				if (!AppUtils.isNetworkAvailable(getActivity())) {
					status = "no_internet";
				}else {
					Map<String, String> bodyParams = new HashMap<>();
					bodyParams.put("rating", String.valueOf(rating));
					bodyParams.put("text", params[0]);
					// The rating and text go as form fields to the review path of this course.
					ApiResponse resp = ApiClient.postForm("/courses/" + courseId + "/review/add", bodyParams);
					if (resp.getStatusCode() == 200) status = "true";
					else status = "false";
				}
			} catch (Exception e) {
				e.printStackTrace();
				status = "false";
			}
			return status;
		}

		protected void handleSubmitResult(String status) {
			super.onPostExecute(status);

			// The result is dropped when the fragment is detached or its activity is closing,
			// since the view updates below need both.
			if (!isAdded() || requireActivity().isFinishing()) return;

			progressBar.setVisibility(View.GONE);
			// The pending flag is set for every outcome, not only for a successful post.
			AppPreferences.INSTANCE.setCourseLinkPending(true);
			// Runs before showThankYou, which then replaces the submit label with the done text;
			// in the reverse order the button would read submit again.
			enableSubmit();

			switch (status) {
				case "true":
					showThankYou();
					break;
				case "no_internet":
					dismiss();
					Toast.makeText(getActivity(),
							appLevel.getString(StringRes.no_internet_connection2, "no_internet_connection2"),
							Toast.LENGTH_SHORT).show();
					break;
				case "Auth token do not match":
					cancel(true);
					Toast.makeText(getActivity(),
							appLevel.getString(StringRes.somethingwentwrong, "somethingwentwrong"),
							Toast.LENGTH_SHORT).show();
					dismiss();
					break;
				default:
					dismiss();
					Toast.makeText(getActivity(),
							appLevel.getString(StringRes.somethingwentwrong, "somethingwentwrong"),
							Toast.LENGTH_SHORT).show();
					break;
			}
		}
	}
}
