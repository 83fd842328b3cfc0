/*
 * Keeps offline content as UTF-8 files named by id in a single folder under the app's files
 * directory, behind a static API that can't be instantiated. Reads turn a missing file or a read
 * error into an empty string. getDownloadedBookIds parses the per-user list that saveBookList
 * writes, and clearAll empties the folder.
 */
package gg;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The offline content store: one file per content id (a book's table of contents under the book
 * id, its "_toc" and "_css" parts, each chapter under its own id) and each user's offline book
 * list, in the app's files.
 */
public final class BookStorage {

    private BookStorage() {
    }

    private static File root(Context context) {
        // Every file lives directly in this folder. Ids serve as file names, and a user's list is
        // stored under "books_" plus the user id.
        return new File(context.getFilesDir(), "book_storage");
    }

    /** The stored content, or "" when there is none. */
    public static String readContent(String id, Context context) {
        File file = new File(root(context), id);
        // A missing path or a directory returns "" before any read is tried.
        if (!file.isFile()) return "";
        try {
            return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    public static void deleteContent(String id, Context context) {
        // The result of delete is ignored, so deleting a missing file does nothing.
        new File(root(context), id).delete();
    }

    /**
     * The ids of the books in the user's offline book list (readBookList), the books this device
     * holds for that user.
     */
    public static ArrayList<String> getDownloadedBookIds(String userId, Context context) {
        ArrayList<String> ids = new ArrayList<>();
        String list = readBookList(userId, context).trim();
        // A missing or blank list gives an empty result without parsing.
        if (list.isEmpty()) return ids;
        try {
            JSONArray books = new JSONObject(list).getJSONArray("data");
            for (int i = 0; i < books.length(); i++) {
                // Each entry needs a "galridex:resource" object with an "id". For example,
                // {"data":[{"galridex:resource":{"id":"b1"}}]} yields ["b1"].
                ids.add(books.getJSONObject(i).getJSONObject("galridex:resource").getString("id"));
            }
        } catch (JSONException e) {
            // A malformed entry ends the loop: ids read before it are kept, and later ones are
            // dropped.
            e.printStackTrace();
        }
        return ids;
    }

    /** The user's offline book list ({"data": [book JSON, ...]}), or "" when there is none. */
    public static String readBookList(String userId, Context context) {
        return readContent("books_" + userId, context);
    }

    /** Replaces the user's offline book list; returns the bytes written, or -1 when it could not be written. */
    public static long saveBookList(String userId, Context context, String json) {
        File file = new File(root(context), "books_" + userId);
        try {
            // The whole file is replaced, and Commons IO creates the folder if it doesn't exist
            // yet.
            FileUtils.writeStringToFile(file, json, StandardCharsets.UTF_8);
            // This is the size on disk after the write, which exceeds the string length when the
            // text holds non-ASCII characters.
            return file.length();
        } catch (IOException e) {
            return -1;
        }
    }

    /** Removes every stored content, as at logout. */
    public static void clearAll(Context context) {
        File[] files = root(context).listFiles();
        // listFiles returns null when the folder doesn't exist, meaning nothing was ever stored.
        if (files != null) {
            // Only files directly in the folder are removed, and failed deletes are ignored.
            for (File file : files) file.delete();
        }
    }
}
