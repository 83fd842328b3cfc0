/*
 * Runs the library request on a background thread and applies its outcome on the main thread.
 * doInBackground sends the item id and firstItem as form fields and turns the reply into a
 * boolean; onPostExecute then either records the id in ApplicationLevel or shows the localized
 * failure text. Each instance is meant to be executed once, as with any AsyncTask.
 */
package com.galridex.reader.utility;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.BookEntity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import api.ApiClient;
import api.ApiResponse;
import resources.StringRes;

/**
 * Adds a free item to the signed-in user's library on the server (POST users/{userId}/{action},
 * action being addCourse, addBook, addVideo, addAssessment or addPackage); on success the item
 * joins ApplicationLevel's library items, on failure the user is told.
 */
public class AddToLibraryTask extends AsyncTask<Void, Void, Boolean> {

    private final Context context;
    private final boolean firstItem;
    private final BookEntity book;
    private final String action;

    /** firstItem: the library held nothing before this item. */
    public AddToLibraryTask(Context context, boolean firstItem, BookEntity book, String action) {
        // Keeps the application context, so the task holds no activity that may be gone when it
        // finishes; the toast needs nothing more than this.
        this.context = context.getApplicationContext();
        this.firstItem = firstItem;
        this.book = book;
        this.action = action;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        Map<String, String> params = new HashMap<>();
        params.put("itemId", book.getBookId());
        params.put("firstItem", String.valueOf(firstItem));
        try {
            ApiResponse response = ApiClient.postForm("users/" + ApplicationLevel.getInstance().getUserId() + "/" + action, params);
            // A null response counts as failure, and so does any status other than exactly 200,
            // for example 201 or 204.
            return response != null && response.getStatusCode() == 200;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean added) {
        if (added) {
            // This runs on the main thread after the request, so the shared library list is
            // changed only here, and only after the server accepted the item.
            ApplicationLevel.getInstance().getLibraryItems().add(book.getBookId());
        } else {
            Toast.makeText(context, ApplicationLevel.getInstance().getLocalizedString(StringRes.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
        }
    }
}
