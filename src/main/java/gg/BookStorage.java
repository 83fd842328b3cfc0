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
 * The offline content store: one file per content id (a course's table of contents under the
 * course id, its "_toc" and "_css" parts, each chapter under its own id) in the app's files.
 */
public final class BookStorage {

    private BookStorage() {
    }

    private static File root(Context context) {
        return new File(context.getFilesDir(), "book_storage");
    }

    /** The stored content, or "" when there is none. */
    public static String readContent(String id, Context context) {
        File file = new File(root(context), id);
        if (!file.isFile()) return "";
        try {
            return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    public static void deleteContent(String id, Context context) {
        new File(root(context), id).delete();
    }

    /** The chapters of the course's table of contents that are stored on this device. */
    public static ArrayList<String> getDownloadedBookIds(String courseId, Context context) {
        ArrayList<String> ids = new ArrayList<>();
        String toc = readContent(courseId, context);
        if (toc.isEmpty()) return ids;
        try {
            JSONArray chapters = new JSONObject(toc).getJSONArray("chapterIds");
            for (int i = 0; i < chapters.length(); i++) {
                String id = chapters.getString(i);
                if (new File(root(context), id).isFile()) ids.add(id);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ids;
    }

    /** Removes every stored content, as at logout. */
    public static void clearAll(Context context) {
        File[] files = root(context).listFiles();
        if (files != null) {
            for (File file : files) file.delete();
        }
    }
}
