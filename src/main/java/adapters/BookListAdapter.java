/*
 * Binds a list of book entries to library rows in a RecyclerView and runs each book's offline
 * life: reading, downloading and removal. A download is queued with the platform DownloadManager,
 * and its id and book JSON are saved in the session so progress can be picked up again after a
 * restart. Broadcast receivers, or refreshList and refreshPendingDownload, later settle the
 * outcome. On success the archive is unzipped, the server is told the book is downloaded, the book
 * JSON is added to the offline list, and the row becomes "Remove". Removal reverses this with a
 * server call and local deletion. State is split between instance fields and static LibraryState
 * flags, and completion broadcasts reach this adapter only between registerReceivers and
 * unregisterReceivers.
 */
package adapters;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.fragments.LibraryBooksFragment;
import com.galridex.reader.fragments.LibraryState;
import com.galridex.reader.utility.AppConfig;
import com.galridex.reader.utility.AppConstants;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.ConfigKey;
import com.galridex.reader.utility.DownloadPaths;
import com.galridex.reader.utility.LogUtil;
import com.galridex.reader.utility.SessionUtility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.ApiClient;
import api.ApiResponse;
import imageloading.ImageOptions;
import resources.DrawableRes;
import resources.IdRes;
import resources.LayoutRes;
import resources.StringRes;
import gg.BookStorage;

/**
 * Raw adapter over a raw list whose elements are BookEntity objects, cast at each use.
 */
public class BookListAdapter extends RecyclerView.Adapter {

    /**
     * Static, so shared by every adapter instance. It becomes true once maybeLoadMore asks the
     * fragment for more books. After that, binding the last row no longer pages, and updateList no
     * longer calls refreshList.
     */
    public static boolean initialLoadDone = false;
    private final BookClickListener clickListener;
    /**
     * The constructor overwrites this default from the "readOnlineOnApp" session flag. When true,
     * a fixed book that is not downloaded can still open online even after the device limit is
     * reached.
     */
    private boolean readOnlineAllowed = true;
    /**
     * Appended to the device-limit messages. It falls back to AppConstants.supportEmail when the
     * session value is empty.
     */
    private String supportEmail = "";
    /**
     * Together with pendingDownloadId and pendingBookJson, this mirrors the JSON that
     * savePendingDownload stores in the session. The values "" and -1 mean nothing is loaded,
     * which makes isDownloadInProgress call loadPendingDownload.
     */
    String pendingBookIdExist = "";
    long pendingDownloadId = -1;
    /**
     * Book JSON for the download in flight. It is set when a download starts, or looked up from
     * the list if empty, and cleared once the JSON is written to the offline list.
     */
    private String pendingBookJson = "";
    /**
     * Id of the book whose download this instance started. The completion receiver uses it rather
     * than the persisted id.
     */
    private String pendingBookId;
    /**
     * Guard in onDownloadSuccess that stops the same book being processed twice in a row. It is
     * reset when the status task finishes.
     */
    private String downloadingBookId = "";
    private String downloadUrl = "";
    /**
     * DownloadManager id queued by this instance; -1 means nothing was started here, so the
     * receivers fall back to the state persisted in the session.
     */
    private long activeDownloadId = -1;
    /**
     * The constructor stores the caller's list object itself, so adding, removing and clearing
     * here change the caller's list too.
     */
    private ArrayList bookList;
    private Context context;
    private LibraryBooksFragment libraryFragment;
    private SessionUtility session;
    /**
     * One spinner dialog shared by the remove task and the status task. It is created lazily and
     * set to null when dismissed, so the next task builds a new one.
     */
    ProgressDialog progressDialog;
    private RequestManager imageLoader;
    private ApplicationLevel appLevel;
    private DownloadManager downloadManager;
    private BroadcastReceiver downloadClickReceiver;
    private BroadcastReceiver downloadCompleteReceiver;

    /**
     * Session flags and the support address are read once here, so later session changes are not
     * seen by this instance.
     */
    public BookListAdapter(Context pContext, ArrayList pBookList, LibraryBooksFragment pLibraryFragment, BookClickListener listener) {
        bookList = pBookList;
        context = pContext;
        libraryFragment = pLibraryFragment;
        clickListener = listener;
        session = SessionUtility.getInstance(context);
        readOnlineAllowed = session.getResponseFlag("readOnlineOnApp");
        supportEmail = session.getResponseString("supportEmailBCC");
        if (supportEmail.length() == 0)
            supportEmail = AppConstants.supportEmail;
        imageLoader = Glide.with(context);
        appLevel = ApplicationLevel.getInstance();
        // The system download service, used to queue, query and remove downloads.
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Holds the views of one row. Listeners are attached again on every bind, so a recycled row
     * always acts on its current position.
     */
    private class BookViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        ImageView thumbnailView;
        TextView authorView;
        Button readButton;
        Button downloadButton;

        BookViewHolder(View view) {
            super(view);
            titleView = view.findViewById(IdRes.library_book_title);
            thumbnailView = view.findViewById(IdRes.library_book_thumbnail);
            authorView = view.findViewById(IdRes.library_book_author);
            readButton = view.findViewById(IdRes.library_button_read);
            downloadButton = view.findViewById(IdRes.library_button_download);
        }

        /**
         * Picks how to open a book from its type: "fixed", "pdf", or anything else, which is
         * treated as reflowable. A downloaded book opens offline. Otherwise the network and, for
         * fixed and pdf, the device limit decide.
         */
        private void onReadClick(View view) {
            // The tag is the adapter position that bind set; a stale position outside the list is
            // ignored.
            Integer pos = (Integer) view.getTag();
            if (pos >= 0 && pos < bookList.size()) {
                if (((BookEntity) bookList.get(pos)).getBookType().equalsIgnoreCase("fixed")) {
                    if (isBookDownloaded(((BookEntity) bookList.get(pos)).getBookIdExist())) {
                    libraryFragment.openFixedBook((BookEntity) bookList.get(pos), true);
                    } else if (canDownloadBook(((BookEntity) bookList.get(pos)).getBookIdExist()) || readOnlineAllowed) {
                        if (AppUtils.isNetworkAvailable(context))
                            libraryFragment.openFixedBook((BookEntity) bookList.get(pos), false);
                        else AppUtils.showMessage(context, "Error", "No internet connection." +
                                "This book is not yet downloaded. Please connect to internet to read the book.");
                    } else {
                        AppUtils.showMessage(context, "", "You can read the book on one device. " +
                                "Please remove the book from another device to read here. If you have any doubt, write to us on: " + supportEmail);
                    }
                } else if (((BookEntity) bookList.get(pos)).getBookType().equalsIgnoreCase("pdf")) {
                    // A pdf book opens only when downloaded. If it is not downloaded but the limit
                    // allows a download, no action is taken; bind hides the read button for such
                    // rows.
                    if (isBookDownloaded(((BookEntity) bookList.get(pos)).getBookIdExist())) {
                    libraryFragment.openPdfBook((BookEntity) bookList.get(pos));
                    } else if (!canDownloadBook(((BookEntity) bookList.get(pos)).getBookIdExist())) {
                        AppUtils.showMessage(context, "", "You can read the book on one device. " +
                                "Please remove the book from another device to read here. If you have any doubt, write to us on: " + supportEmail);
                    }
                } else {
                    // Reflowable books skip the device-limit check entirely: downloaded ones open
                    // offline, and the rest open online when there is a network.
                    if (isBookDownloaded(((BookEntity) bookList.get(pos)).getBookIdExist())) {
                        LogUtil.logWarning("Reflowreader", "Read Reflow book offline");
                        libraryFragment.openReflowBook((BookEntity) bookList.get(pos), true);
                    } else {
                        if (AppUtils.isNetworkAvailable(context)) {
                            LogUtil.logWarning("Reflowreader", "Read Reflow book onLine");
                            libraryFragment.openReflowBook((BookEntity) bookList.get(pos), false);
                        } else
                            AppUtils.showMessage(context, "Error", "No internet connection." +
                                    "This book is not yet downloaded. Please connect to internet to read the book.");
                    }
                }
            }
        }

        /**
         * Fills one row and wires its three click targets. The row's download button label doubles
         * as its state, and the download click handler branches on that text.
         */
        public void bind(final BookEntity pEntity, int pos, final BookClickListener listener) {

            // Paging happens only on the "All eBooks" tab, and only while initialLoadDone is
            // false. Binding the last row is the trigger.
            if (libraryFragment.currentTab.equalsIgnoreCase("All eBooks")) {
                if (BookListAdapter.this.isLastPosition(pos) && !initialLoadDone) {
                    maybeLoadMore();
                }
            }

            titleView.setText(pEntity.getTitle());
            thumbnailView.setImageResource(DrawableRes.book_background);
            // An author of "{}" or an empty string is treated as missing and leaves the text view
            // as it was.
            if (pEntity.getAuthor() != null && !"{}".equals(pEntity.getAuthor()))
                if (pEntity.getAuthor().length() > 0)
                    authorView.setText(pEntity.getAuthor());
            // Both buttons carry the position so the shared click handlers can look up the entity.
            readButton.setTag(pos);
            downloadButton.setTag(pos);

            // The status text is expected to be "Download", "Downloading" or "Remove", and the
            // click handler compares against exactly these strings.
            downloadButton.setText(pEntity.getDonloadStatus());

            if (pEntity.getDonloadStatus().equals("Remove"))
                downloadButton.setAlpha(0.75F);
                else
                downloadButton.setAlpha(0.99F);

            // Fixed and pdf rows show the read button only once downloaded, which the "Remove"
            // label shows. Other types always show it because they can be read online.
            if ((pEntity.getBookType().equalsIgnoreCase("fixed") ||
                    pEntity.getBookType().equalsIgnoreCase("pdf")) && !(pEntity.getDonloadStatus().equals("Remove"))) {
                readButton.setVisibility(View.GONE);
            } else {
                readButton.setVisibility(View.VISIBLE);
            }

            ((RequestBuilder) imageLoader.load(pEntity.getThumbnailUrl()).placeholder(DrawableRes.book_background))
                    .transition(ImageOptions.getDefault())
                    .into(thumbnailView);

            // A click on the row body goes to the fragment-level listener with the bound entity,
            // apart from the two buttons.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onBookClick(pEntity);
                }
            });

            readButton.setOnClickListener(v -> onReadClick(v));
            // Starts a download or asks to remove the book, depending on the label. Only one
            // download may run at a time across the library.
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int pos = (Integer) v.getTag();
                    // isDownloadInProgress may also clean up a persisted download that has failed,
                    // so a stale failure does not block new downloads forever.
                    if (isDownloadInProgress()) {
                        Toast.makeText(context, context.getString(StringRes.download_in_progress_alert), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (downloadButton.getText().equals("Download")) {
                        // The device limit is checked before any network check, so an over-limit
                        // book shows the limit message even when offline.
                        if (BookListAdapter.this.canDownloadBook(((BookEntity) BookListAdapter.this.bookList.get(pos)).getBookIdExist())) {
                            if (AppUtils.isNetworkAvailable(context)) {
                                // The row label and the entity status change to "Downloading"
                                // before the download is queued. A rebind during the download then
                                // keeps showing the new state.
                                downloadButton.setPressed(true);
                                downloadButton.setText("Downloading");
                                ((BookEntity) BookListAdapter.this.bookList.get(pos)).setDonloadStatus("Downloading");
                                LogUtil.logWarning("MyBookListAdapter", "onDownLoadButtonclicked");
                                onDownloadStartFromClick(((BookEntity) BookListAdapter.this.bookList.get(pos)));
                            } else
                                Toast.makeText(context, "No internet connection.", Toast.LENGTH_LONG).show();
                        } else {
                            // parseInt on the session value throws NumberFormatException if
                            // "downloadsPerBook" is not numeric; canDownloadBook parses it the
                            // same way.
                            int dcount = Integer.parseInt(session.getResponseString("downloadsPerBook"));
                            String alertMsg=  " You have exceeded device limit for this book." +
                                    " You can download this book on " + dcount + " device only. If you have any doubt, write to us on: " + supportEmail;
                            AppUtils.showMessage(context, "Download failed", alertMsg);
                        }
                    } else if (downloadButton.getText().equals("Remove")) {
                        // Removal needs a network because the server must be told the device no
                        // longer holds the book.
                        if (AppUtils.isNetworkAvailable(context)) {
                            new AlertDialog.Builder(context).setTitle("Delete Book")
                                    .setMessage("Do you really want to remove this eBook from this device ?").setCancelable(true)
                                    .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // pos was captured when the button was clicked. The
                                            // check only guards against a list emptied while the
                                            // dialog was open, not against a shorter one.
                                            if ((BookListAdapter.this.bookList != null) && (BookListAdapter.this.bookList.size() > 0)) {
                                                BookListAdapter.this.removeBook(((BookEntity) BookListAdapter.this.bookList.get(pos)).getBookIdExist());
                                            }
                                        }
                                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).show();
                        } else
                            Toast.makeText(context, "No internet connection. You need internet connection to remove book from the device.", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view =
                LayoutInflater.from(parent.getContext())
                        .inflate(LayoutRes.library_book_list_row_view, parent, false);
        return new BookViewHolder(view);
    }

    /**
     * True only for the final index; for example, with 20 books position 19 is last.
     */
    private boolean isLastPosition(int pos) {
        if (bookList.size() - 1 == pos) {
            return true;
        }
        return false;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        ((BookViewHolder) holder).bind((BookEntity) bookList.get(position), position, clickListener);
    }

    @Override
    public int getItemCount() {
        return bookList.size();
    }

    /**
     * Exceptions are swallowed so that calling this without a prior registerReceivers does not
     * crash. An exception on the first call skips the second unregister.
     */
    public void unregisterReceivers() {
        try {
            context.unregisterReceiver(downloadCompleteReceiver);
            context.unregisterReceiver(downloadClickReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Asks for more books only when the list already holds at least page size plus 12 entries.
     * With a page size of 20 that means 32 books. Below that the flag stays false and every later
     * bind of the last row tries again.
     */
    private void maybeLoadMore() {
        int openPosition = libraryFragment.getPageSize() + 12;
        if (bookList.size() >= openPosition) {
            initialLoadDone = true;
            libraryFragment.loadMoreBooks(true);
        }
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    /**
     * Returns "error" when the download's reason column holds one of four DownloadManager error
     * codes. Any other reason, or no row for the id, gives "". isDownloadInProgress uses this to
     * give up on stuck downloads.
     */
    private String getDownloadError(long pDownloadId) {
        String downloadError = "";
        DownloadManager.Query myDownloadQuery = new DownloadManager.Query().setFilterById(pDownloadId);
        Cursor cursor = downloadManager.query(myDownloadQuery);
        if ((cursor != null) && cursor.moveToFirst()) {
            int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
            switch (reason) {
                case DownloadManager.ERROR_CANNOT_RESUME:
                    LogUtil.logInfo("DOWNLOAD_ERROR", "ERROR_CANNOT_RESUME");
                    downloadError = "error";
                    break;
                case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                    LogUtil.logInfo("DOWNLOAD_ERROR", "ERROR_DEVICE_NOT_FOUND");
                    downloadError = "error";
                    break;
                case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                    LogUtil.logInfo("DOWNLOAD_ERROR", "ERROR_FILE_ALREADY_EXISTS");
                    downloadError = "error";
                    break;
                case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                    LogUtil.logInfo("DOWNLOAD_ERROR", "ERROR_INSUFFICIENT_SPACE");
                    downloadError = "error";
                    break;
            }
        }
        return downloadError;
    }

    /**
     * Only ".spk" files are extracted. For example, ".../u/42.spk" unpacks into the directory
     * ".../u/42". A failing entry is logged and skipped, and the archive is deleted afterwards
     * either way.
     */
    private void unzipBook(String path) throws IOException {
        if (path.endsWith(".spk") == false) {
            return;
        }
        File file = new File(path);
        ZipFile zipFile = new ZipFile(file);
        String bookId = path.replace(".spk", "");
        final File outputPath = new File(bookId);
        final Enumeration<? extends ZipEntry> zipFileEntries = zipFile.entries();
        while (zipFileEntries.hasMoreElements()) {
            ZipEntry entry = zipFileEntries.nextElement();
            try {
                DownloadPaths.extractEntry(zipFile, entry, outputPath, bookId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        file.delete();
    }

    /**
     * Fills the pending fields from the session JSON. An empty session value clears the static
     * in-progress flag. A JSON error leaves whatever fields were already parsed.
     */
    private void loadPendingDownload() {
        JSONObject json;
        String data = session.getPendingDownloadId();
        if (data.length() > 0) {
            try {
                json = new JSONObject(data);
                // savePendingDownload writes the id as a string, so it is read back with getString
                // and then parsed.
                pendingDownloadId = Long.parseLong(json.getString("download_id"));
                pendingBookIdExist = json.getString("book_id_exist");
                pendingBookJson = json.getString("book_json");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else LibraryState.downloadInProgress = false;
    }

    /**
     * The static flag wins when set. Otherwise the persisted download is checked, and a failed
     * one, or a running or pending one whose reason is an error, is cleaned up: its files are
     * deleted and the session entry cleared. This method never sets the flag to true; it only
     * clears it.
     */
    private boolean isDownloadInProgress() {
        if (LibraryState.downloadInProgress)
            return LibraryState.downloadInProgress;

        // The session is read only when the in-memory pending state is empty.
        if ((pendingDownloadId == -1) || (pendingBookIdExist.equals(""))) {
            loadPendingDownload();
        }
        // Ids from DownloadManager are positive, so -1 or a failed parse skips the status query.
        if ((pendingDownloadId > 0) && (pendingBookIdExist.length() > 0)) {
            int status = getDownloadStatus(pendingDownloadId);
            if (status == DownloadManager.STATUS_FAILED) {
                LibraryState.downloadInProgress = false;
                deleteBookFiles(pendingBookIdExist);
                session.setPendingDownloadId("");
                pendingDownloadId = -1;
                pendingBookIdExist = "";
            } else if (((status == DownloadManager.STATUS_RUNNING) || (status == DownloadManager.STATUS_PENDING))) {
                if (getDownloadError(pendingDownloadId).equals("error")) {
                    LibraryState.downloadInProgress = false;
                    deleteBookFiles(pendingBookIdExist);
                    session.setPendingDownloadId("");
                    pendingDownloadId = -1;
                    pendingBookIdExist = "";
                }
            }
        }
        return LibraryState.downloadInProgress;
    }

    /**
     * Updates the list after a book is removed from the device. On "Downloaded" the row is
     * dropped. On "Recent" and "All eBooks" it goes back to "Download". The changed flags tell the
     * other tabs to reload.
     */
    private void handleDownloadCheck(String pBookId) {
        LogUtil.logWarning("MyBookListAdapter", "Within onCheckIncompleted " + libraryFragment.currentTab);
        if (libraryFragment.currentTab.equals("Downloaded")) {
            LibraryState.downloadedListChanged = true;
            removeBookFromList(pBookId);
        } else if (libraryFragment.currentTab.equals("Recent")) {
            LibraryState.allListChanged = true;
            LibraryState.downloadedListChanged = true;
            setBookStatus(pBookId, "Download");
        } else if (libraryFragment.currentTab.equals("All eBooks")) {
            LibraryState.allListChanged = true;
            setBookStatus(pBookId, "Download");
        }
        // In-memory pending state is cleared before the list is redrawn.
        clearPendingState();
        notifyDataSetChanged();
        // Dropping the last downloaded row leaves the tab empty, so the fragment shows its empty
        // message.
        if (libraryFragment.currentTab.equals("Downloaded")) {
            int size = bookList.size();
            if (size == 0) libraryFragment.showEmptyMessage();
        }
    }

    /**
     * Removes only the first entry with this id, then stops so the index loop does not skip the
     * element shifted into place.
     */
    private void removeBookFromList(String pBookId) {
        for (int x = 0; x < bookList.size(); x++) {
            if (((BookEntity) bookList.get(x)).getBookIdExist().equals(pBookId)) {
                bookList.remove(x);
                break;
            }
        }
    }

    /**
     * Changes the first entry with this id only; the caller must notify the adapter to redraw.
     */
    private void setBookStatus(String pBookId, String pStatus) {
        LogUtil.logWarning("MyBookListAdapter", "Within updateBookDownloadStatusInListItem" + pStatus);
        for (BookEntity book : (ArrayList<BookEntity>) bookList) {
            if (book.getBookIdExist().equals(pBookId)) {
                book.setDonloadStatus(pStatus.trim());
                break;
            }
        }
    }

    /**
     * Clears memory only; the session entry is cleared separately by callers that need it.
     */
    private void clearPendingState() {
        pendingBookIdExist = "";
        pendingDownloadId = -1;
        pendingBookId = "";
        pendingBookJson = "";
    }

    /**
     * Stores the book id, the download id as a string, and the book JSON under the keys
     * loadPendingDownload reads. A download can then be settled after the adapter or app is
     * recreated. On a JSON error the partly built object is still saved.
     */
    private void savePendingDownload(String pBookId, long pId) {
        JSONObject DownloadJson = new JSONObject();
        try {
            DownloadJson.put("book_id_exist", pBookId);
            DownloadJson.put("download_id", "" + pId);
            if (pendingBookJson.equals("")) {
                // When the JSON was not captured at click time, it is taken from the matching
                // entry in the current list; if none matches it stays "".
                for (BookEntity book : (ArrayList<BookEntity>) bookList) {
                    if (book.getBookIdExist().equals(pBookId)) {
                        pendingBookJson = book.getBookJsonObject();
                        break;
                    }
                }
            }
            DownloadJson.put("book_json", pendingBookJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        session.setPendingDownloadId(DownloadJson.toString());
    }


    /**
     * Allowed when the number of devices holding the book is below "downloadsPerBook", or when
     * this device is already one of them. With a limit of 2 and a count of 2, another device gets
     * false while a listed device gets true.
     */
    private boolean canDownloadBook(String BookId) {
        boolean bookCanDownload = false;
        int downloadCounter = 0;
        int dcount = Integer.parseInt(session.getResponseString("downloadsPerBook"));
        downloadCounter = session.getDownloadedBookDeviceCount(BookId);
        if (downloadCounter < dcount) {
            bookCanDownload = true;
        } else if (session.isBookDownloadedOnDevice(BookId, AppUtils.getDeviceId(context)))
            bookCanDownload = true;

        return bookCanDownload;
    }

    /**
     * A substring test on the raw stored text, not a JSON lookup, so the id counts as present if
     * it appears anywhere in the stored list.
     */
    private boolean isBookInStorage(String pBookId) {
        boolean isBookInOffLineList = false;
        String data = BookStorage.readBookList(appLevel.getUserId(), context).trim();
        if (data.length() > 0) {
            if (data.contains(pBookId))
                isBookInOffLineList = true;
        }
        return isBookInOffLineList;
    }

    /**
     * Adds the book JSON to the offline list unless it is already there. A failed save is retried
     * once. A second failure shows an error and removes the book again, so the server and the
     * device do not disagree.
     */
    private void addBookToOfflineList(String pBookId) {

        LogUtil.logWarning("MyBookListAdapter", "Within addBookJsonToOfflineBookList ");
        if (isBookInStorage(pBookId))
            return;

        if (pendingBookJson.equals("")) {
            for (BookEntity book : (ArrayList<BookEntity>) bookList) {
                if (book.getBookIdExist().equals(pBookId)) {
                    pendingBookJson = book.getBookJsonObject();
                    break;
                }
            }
        }

        if (pendingBookJson.length() > 0) {
            // A negative id from saveBookList is treated as a failed save.
            long fileId = addBookJsonToDb(pendingBookJson);
            if (fileId < 0) {
                fileId = addBookJsonToDb(pendingBookJson);
                if (fileId < 0) {
                    // This runs from a background task, so the toast and the removal are posted to
                    // the main thread.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        Toast.makeText(context, context.getResources().getString(StringRes.somethingwentwrong), Toast.LENGTH_LONG).show();
                        removeBook(pBookId);
                    });
                } else pendingBookJson = "";
            } else pendingBookJson = "";
        }
    }

    /**
     * Rewrites the stored list without the entries whose "galridex:resource" id matches. A parse
     * error leaves the stored list unchanged.
     */
    public void removeBookJsonFromDb(String pBookId) {
        JSONObject resultJson = new JSONObject();
        JSONArray resultItems = new JSONArray();
        String data = BookStorage.readBookList(appLevel.getUserId(), context).trim();

        if (data != null && data.length() > 0) {
            try {
                JSONArray items = new JSONObject(data).getJSONArray("data");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject book = items.getJSONObject(i);
                    // Entries are matched by the resource id, not by list position, so every entry
                    // with that id is dropped.
                    if (!(book.getJSONObject("galridex:resource").getString("id").equals(pBookId))) {
                        resultItems.put(book);
                    }
                }
                // The list is written back even when no entry matched.
                resultJson.put("data", resultItems);
                BookStorage.saveBookList(appLevel.getUserId(), context, resultJson.toString());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Deletes the ".spk" archive if it exists, otherwise the extracted folder with its files.
     * Returns true if either was found. Nothing happens when no download path is set.
     */
    private boolean deleteBookFiles(String pBookId) {
        boolean status = false;
        File zipFile;
        File bookFile;
        String fileName;
        String offlinepath = session.getDownloadPath("");
        if (offlinepath.length() > 0) {
            // With a download path "/x", user "u" and book "b", this checks "/x/u/b.spk" first and
            // then the folder "/x/u/b".
            fileName = offlinepath + "/" + ApplicationLevel.getInstance().getUserId() + "/" + pBookId + ".spk";
            zipFile = new File(fileName);
            if (zipFile.exists()) {
                zipFile.delete();
                status = true;
            } else {
                fileName = offlinepath + "/" + ApplicationLevel.getInstance().getUserId() + "/" + pBookId;
                bookFile = new File(fileName);
                if (bookFile.exists()) {
                    AppUtils.deleteDirectory(bookFile);
                    status = true;
                }
            }
        }
        return status;
    }

    /**
     * Returns true when the list holds an entry with this id whose type is pdf. Whether it is
     * downloaded is not checked; the status task uses this to skip unzipping.
     */
    private boolean isPdfBookDownloaded(String pBookId) {
        boolean status = false;
        for (BookEntity book : (ArrayList<BookEntity>) bookList) {
            if (book.getBookIdExist().equals(pBookId) && book.getBookType().equalsIgnoreCase("pdf")) {
                status = true;
                break;
            }
        }
        return status;
    }

    /**
     * Runs the removal off the main thread. It tells the server, with this device's id, that the
     * book is removed and retries once if there is still a network. Then it deletes local data and
     * updates the session and list. The task's result is the server's "downloadedBooks" array as
     * text, or "false" or "" on failure.
     */
    private void removeBook(String pBookId) {

        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                LogUtil.logWarning("delete book Task", "Task onPreExecute ");
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(BookListAdapter.this.context);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage("Removing book from device... ");
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }

            @Override
            protected String doInBackground(Void... arg0) {
                JSONArray downloadedBooks = null;
                // Starts from a default status code, so a request that throws is handled like any
                // other failed response.
                ApiResponse resp2 = new ApiResponse("", AppUtils.defaultResponseCode);
                String respMsg = "";
                Map<String, String> formParams = new HashMap<String, String>();
                formParams.put("deviceId", AppUtils.getDeviceId(BookListAdapter.this.context));
                try {
                    LogUtil.logWarning("REMOVE_BOOK_CALL", "doInBackground remove call 1");
                    resp2 = ApiClient.postForm("/offline/bookId/" + pBookId + "/remove", formParams);
                } catch (IllegalStateException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                // On 200 the body's "downloadedBooks" array becomes the result. If it fails to
                // parse, the result stays "" and onPostExecute reports an error even though local
                // data is still deleted.
                if (resp2.getStatusCode() == 200) {
                    JSONObject json = null;
                    LogUtil.logWarning("REMOVE_BOOK_CALL", "doInBackground status 200 ");
                    try {
                        json = new JSONObject(resp2.getBody());
                        downloadedBooks = json.getJSONArray("downloadedBooks");
                        respMsg = downloadedBooks.toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Finding nothing local to delete turns a server success into "false".
                    if (this.removeBookData(pBookId)) {
                        LogUtil.logWarning("REMOVE_BOOK_CALL", "doInBackground status 200 removeBookData(bookId) returned true");
                    } else {
                        LogUtil.logWarning("REMOVE_BOOK_CALL", "doInBackground status 200 removeBookData(bookId) returned false ");
                        respMsg = "false";
                    }
                } else if (AppUtils.isNetworkAvailable(context)) {
                    try {
                        resp2 = ApiClient.postForm("/offline/bookId/" + pBookId + "/remove", formParams);
                    } catch (IllegalStateException e1) {
                        e1.printStackTrace();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    if (resp2.getStatusCode() == 200) {
                        JSONObject json = null;
                        try {
                            json = new JSONObject(resp2.getBody());
                            downloadedBooks = json.getJSONArray("downloadedBooks");
                            respMsg = downloadedBooks.toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (!this.removeBookData(pBookId))
                            respMsg = "false";
                    } else
                        respMsg = "false";
                }

                return respMsg;
            }

            // Removes the offline-list entry, then the book's files. If there are no files, it
            // falls back to content stored in BookStorage under the book id: the TOC, the CSS and
            // each id in "chapterIds" are deleted. It returns false when neither form is found or
            // the chapter list cannot be read.
            private boolean removeBookData(String bookId) {
                boolean status = false;
                removeBookJsonFromDb(bookId);
                if (deleteBookFiles(bookId)) {
                    status = true;
                    LogUtil.logWarning("REMOVE_BOOK_CALL", "doInBackground status 200 within removeBookData(bookId) book found and deleted on file system");
                } else {
                    JSONObject jsonObj;
                    JSONArray chaptersItems = null;
                    String data = BookStorage.readContent(bookId, context);
                    if (data.length() > 0) {
                        LogUtil.logWarning("REMOVE_BOOK_CALL", "doInBackground status 200 within removeBookData(bookId) old download code deleting file from database");
                        try {
                            jsonObj = new JSONObject(data);
                            chaptersItems = jsonObj.getJSONArray("chapterIds");
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            return status;
                        }

                        status = true;
                        // The TOC and CSS keys are the book id with "_toc" and "_css" appended.
                        BookStorage.deleteContent(bookId + "_toc", context);
                        BookStorage.deleteContent(bookId + "_css", context);
                        for (int x = 0; x < chaptersItems.length(); x++) {
                            try {
                                BookStorage.deleteContent(chaptersItems.getString(x), context);
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                                return false;
                            }
                        }
                    }
                }
                return status;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if (!result.equals("false") && (result.length() > 0)) {
                    session.removeDownloadedBook(pBookId);
                    // The server's "downloadedBooks" array text replaces the stored
                    // downloaded-book data.
                    session.setDownloadedBooksIdCount(result);
                    handleDownloadCheck(pBookId);
                    Toast.makeText(context, "Book removed from the device.", Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(BookListAdapter.this.context, context.getResources().getString(StringRes.somethingwentwrong), Toast.LENGTH_LONG).show();
            }

        }.execute((Void) null, (Void) null, (Void) null);
    }

    /**
     * Registers two receivers: one for download notification clicks and one for download
     * completion. Both must later be released with unregisterReceivers.
     */
    public void registerReceivers() {
        IntentFilter clickFilter = new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        downloadClickReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
                // A notification click matters only when this instance started no download; the
                // persisted download is then checked again.
                if (activeDownloadId == -1)
                    refreshPendingDownload();
            }
        };
        AppUtils.registerReceiverCompat(context, downloadClickReceiver, clickFilter, true);
        IntentFilter completeFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        downloadCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // With no download started here, any completion triggers a check of the persisted
                // download and marks the full list as changed.
                if (activeDownloadId == -1) {
                    LogUtil.logWarning("MyBookListAdapter", "within mDownloadCompleteReciever -1" + libraryFragment.currentTab);
                    LibraryState.allListChanged = true;
                    refreshPendingDownload();
                } else if (activeDownloadId == id) {
                    LogUtil.logWarning("MyBookListAdapter", "within mDownloadCompleteReciever" + libraryFragment.currentTab);
                    // The flag is cleared before the outcome is known. A paused or running status
                    // below then leaves it false.
                    LibraryState.downloadInProgress = false;
                    DownloadManager.Query q = new DownloadManager.Query();
                    q.setFilterById(id);
                    Cursor c = downloadManager.query(q);
                    c.moveToFirst();
                    // No row for the id: the download is removed and the row goes back to
                    // "Download" without unzipping or telling the server.
                    if (c.getCount() == 0) {
                        downloadManager.remove(activeDownloadId);
                        setBookStatus(pendingBookId, "Download");
                        session.setPendingDownloadId("");
                        notifyDataSetChanged();
                        return;
                    }
                    int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    String columnValue = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    String fileName = null;
                    if (columnValue != null) {
                        fileName = Uri.parse(columnValue).getPath();
                    }
                    // A missing local file path is treated as a failed download.
                    if ((fileName == null)) {
                        onDownloadFailed(pendingBookId);
                        session.setPendingDownloadId("");
                        c.close();
                        return;
                    }
                    // Success runs the unzip and server-report task. Failure removes local data.
                    // Paused and running statuses are left alone.
                    switch (status) {
                        case DownloadManager.STATUS_SUCCESSFUL:
                            LogUtil.logWarning("MyBookListAdapter", "within mDownloadCompleteReciever active tab >> STATUS_SUCCESSFUL" + libraryFragment.currentTab);
                            onDownloadSuccess(pendingBookId, fileName);
                            session.setPendingDownloadId("");
                            break;
                        case DownloadManager.STATUS_FAILED:
                            LogUtil.logWarning("MyBookListAdapter", "within mDownloadCompleteReciever active tab >> STATUS_FAILED" + libraryFragment.currentTab);
                            onDownloadFailed(pendingBookId);
                            session.setPendingDownloadId("");
                            break;
                        case DownloadManager.STATUS_PAUSED:
                        case DownloadManager.STATUS_RUNNING:
                        default:
                            break;
                    }
                    c.close();
                }
            }
        };
        AppUtils.registerReceiverCompat(context, downloadCompleteReceiver, completeFilter, true);
    }

    /**
     * After a successful download, this task unzips the archive unless the book is a pdf. It then
     * reports the download to the server with this device's id and model, retrying once if there
     * is a network. On 200 it writes the book JSON to the offline list. The result is the server's
     * "downloadedBooks" array as text, or "false" or "" on failure.
     */
    private void updateBookDownloadStatus(final String bookId, final String pFileName) {

        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(BookListAdapter.this.context);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage("Processing... ");
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }

            @Override
            protected String doInBackground(Void... arg0) {
                try {
                    // Pdf books are kept as the downloaded file itself and are not extracted.
                    if (!isPdfBookDownloaded(bookId)) {
                        unzipBook(pFileName);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                JSONArray downloadedBooks = null;
                ApiResponse resp2 = new ApiResponse("", AppUtils.defaultResponseCode);
                String respMsg = "";
                Map<String, String> formParams = new HashMap<String, String>();
                formParams.put("deviceId", AppUtils.getDeviceId(BookListAdapter.this.context));
                formParams.put("model", BookListAdapter.this.appLevel.getDeviceModel());
                try {
                    resp2 = ApiClient.postForm("/offline/bookId/" + bookId + "/downloaded", formParams);
                } catch (IllegalStateException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                if (resp2.getStatusCode() == 200) {
                    LogUtil.logWarning("MyBookListAdapter", "updateBookDowloadStatusInBackground response 200" + libraryFragment.currentTab);
                    JSONObject json = null;
                    try {
                        json = new JSONObject(resp2.getBody());
                        downloadedBooks = json.getJSONArray("downloadedBooks");
                        respMsg = downloadedBooks.toString();
                        addBookToOfflineList(bookId);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if (AppUtils.isNetworkAvailable(context)) {
                    LogUtil.logWarning("MyBookListAdapter", "Retry updateBookDowloadStatusInBackground" + libraryFragment.currentTab);
                    try {
                        resp2 = ApiClient.postForm("/offline/bookId/" + bookId + "/downloaded", formParams);
                    } catch (IllegalStateException e1) {
                        e1.printStackTrace();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    if (resp2.getStatusCode() == 200) {
                        LogUtil.logWarning("MyBookListAdapter", "Retry updateBookDowloadStatusInBackground response 200");
                        JSONObject json = null;
                        try {
                            json = new JSONObject(resp2.getBody());
                            downloadedBooks = json.getJSONArray("downloadedBooks");
                            respMsg = downloadedBooks.toString();
                            addBookToOfflineList(bookId);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else
                        respMsg = "false";
                }
                return respMsg;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // If the fragment is detached, this returns after the dialog is dismissed and
                // after downloadingBookId is reset.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if (!libraryFragment.isAdded()) {
                    downloadingBookId = "";
                    return;
                }
                // Success records the book in the session and turns the row into "Remove". Failure
                // removes the book's local data and restores the "Download" label before the error
                // is shown.
                if (!result.equals("false") && (result.length() > 0)) {
                    LogUtil.logWarning("MyBookListAdapter", "updateBookDowloadStatusInBackground onPostExecute success");
                    session.addDownloadedBook(bookId);
                    session.setDownloadedBooksIdCount(result);
                    onDownloadCompleted(bookId);
                } else {
                    LogUtil.logWarning("MyBookListAdapter", "updateBookDowloadStatusInBackground onPostExecute Failure");
                    String msg = context.getResources().getString(StringRes.somethingwentwrong);
                    String msgTitle = "Download Error";
                    onDownloadFailed(bookId);
                    AppUtils.showMessage(context, msgTitle, msg);
                }
                downloadingBookId = "";
            }

        }.execute((Void) null, (Void) null, (Void) null);
    }

    /**
     * The session holds downloaded ids as one comma-separated string. Splitting on commas with
     * surrounding spaces turns "a, b,c" into a, b and c, and only exact matches count.
     */
    public boolean isBookDownloaded(String pBookId) {
        ArrayList<String> downloadedBooksList = new ArrayList<>();
        LogUtil.logWarning("Reflowreader prefs.getDownloadedBookList()", session.getDownloadedBooksIdList());
        List<String> items = Arrays.asList(session.getDownloadedBooksIdList().split("\\s*,\\s*"));
        if (items.contains(pBookId))
            return true;
        return false;
    }

    /**
     * Appends the book JSON to the stored "data" array, or starts a new one, without checking for
     * duplicates; callers check first with isBookInStorage. It returns what saveBookList returns,
     * or -1 when the JSON cannot be parsed or built.
     */
    public long addBookJsonToDb(String pData) {
        LogUtil.logWarning("MyBookListAdapter", "Within addBookJsonToDb ");
        JSONObject json = new JSONObject();
        long fileId = -1;
        String data = BookStorage.readBookList(appLevel.getUserId(), context).trim();
        JSONArray items;

        try {
            if ((data != null) && (data.length() > 0)) {
                items = new JSONObject(data).getJSONArray("data");
            } else
                items = new JSONArray();
            JSONObject book = new JSONObject(pData);
            items.put(book);
            json.put("data", items);
            fileId = BookStorage.saveBookList(appLevel.getUserId(), context, json.toString());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return fileId;
    }

    /**
     * Clears the shared list object in place, so the caller's list is emptied too.
     */
    public void clearList() {
        if (bookList != null) {
            bookList.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the local path of a finished download, or "" for id -1 or an unknown id. The cursor
     * is closed in every case.
     */
    public String getDownloadedFilePath(long pDownloadId) {
        String filePath = "";
        if (pDownloadId == -1) return filePath;
        DownloadManager.Query myDownloadQuery = new DownloadManager.Query().setFilterById(pDownloadId);
        Cursor cursor = null;
        try {
            cursor = downloadManager.query(myDownloadQuery);
            if ((cursor != null) && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                String bookUri = cursor.getString(columnIndex);
                filePath = Uri.parse(bookUri).getPath();
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return filePath;
    }

    /**
     * Returns -1 for id -1 and 0 when the id has no row. Neither equals a DownloadManager STATUS_
     * constant, so callers' status branches all fall through.
     */
    public int getDownloadStatus(long pDownloadId) {
        if (pDownloadId == -1) return -1;
        DownloadManager.Query myDownloadQuery = new DownloadManager.Query().setFilterById(pDownloadId);
        Cursor cursor = null;
        int status = 0;
        try {
            cursor = downloadManager.query(myDownloadQuery);
            if ((cursor != null) && cursor.moveToFirst()) {
                status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return status;
    }

    /**
     * Marks the downloaded tab as changed and captures the book JSON before the download starts.
     * The JSON can then be saved with the pending download and used after a restart.
     */
    public void onDownloadStartFromClick(BookEntity pEntity) {
        LibraryState.downloadedListChanged = true;
        if (AppUtils.isNetworkAvailable(context)) {
            pendingBookJson = pEntity.getBookJsonObject();
            LogUtil.logWarning("MyBookListAdapter", "onDownLoadStart");
            startDownload(pEntity);
        } else {
            Toast.makeText(context, "No Internet Connection", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Builds the download URL from the configured base URL with the book, device, organisation,
     * user and auth token as query values. It queues the file as "<bookId>.spk" under
     * Downloads/<userId> in the app's external files directory, then persists the pending
     * download.
     */
    private void startDownload(BookEntity pEntity) {

        pendingBookId = pEntity.getBookIdExist();

        downloadUrl = AppConfig.INSTANCE.getApiUrl(ConfigKey.BASE_URL.name()) + "v3/offline/book/" + pendingBookId + "/download?deviceId=" + AppUtils.getDeviceId(context)
                + "&orgId=" + appLevel.getOrgId() + "&userId=" + appLevel.getUserId() + "&authToken=" + appLevel.getAuthToken();

        Uri source = Uri.parse(downloadUrl);
        DownloadManager.Request request = new DownloadManager.Request(source);
        request.setDescription("").setTitle(pEntity.getTitle());
        // Both Wi-Fi and mobile networks are allowed. The notification stays visible after
        // completion, and the platform's downloads UI does not list it.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setVisibleInDownloadsUi(false);

        File file = new File(Environment.DIRECTORY_DOWNLOADS + "/" + appLevel.getUserId().trim() + "/" + pendingBookId + ".spk");
        if (file.exists())
            file.delete();
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS + "/" + appLevel.getUserId().trim(), pendingBookId + ".spk");
        // enqueue returns the id that the completion receiver compares against.
        activeDownloadId = downloadManager.enqueue(request);
        LibraryState.downloadInProgress = true;
        LogUtil.logWarning("MyBookListAdapter", "mDownloadManager Starting download Id>>" + activeDownloadId);
        Toast.makeText(context, "Starting download...", Toast.LENGTH_SHORT).show();
        LogUtil.logWarning("MyBookListAdapter", "savePendingDownloadId>>");
        savePendingDownload(pendingBookId, activeDownloadId);
    }

    /**
     * Removes the book's offline-list entry and its files, and returns the row to "Download".
     * Pending state and the session entry are left for the caller to clear.
     */
    public void onDownloadFailed(String pBookId) {
        LogUtil.logWarning("MyBookListAdapter", "within onDownloadFailed >> removeBookJsonFromDb" + libraryFragment.currentTab);
        removeBookJsonFromDb(pBookId);
        LogUtil.logWarning("MyBookListAdapter", "within onDownloadFailed >> deleteBookOnFileSystem" + libraryFragment.currentTab);
        deleteBookFiles(pBookId);
        LogUtil.logWarning("MyBookListAdapter", "within onDownloadFailed >> updateBookDownloadStatusInListItem" + libraryFragment.currentTab);
        setBookStatus(pBookId, "Download");
        notifyDataSetChanged();
    }

    /**
     * A second success for the same book right after the first just clears the guard and returns,
     * so a double report is processed once.
     */
    public void onDownloadSuccess(String pBookId, String pFileName) {
        if (downloadingBookId.equals(pBookId)) {
            downloadingBookId = "";
            return;
        } else downloadingBookId = pBookId;
        // Stores the directory two levels above the file. For "/a/Download/u/42.spk" the file name
        // is dropped, giving "/a/Download/u", and then the user folder, giving "/a/Download".
        int pos = pFileName.lastIndexOf('/');
        String basePath = pFileName.substring(0, pos);
        basePath = basePath.substring(0, basePath.lastIndexOf('/'));
        session.setDownloadedBooksBasePath(basePath, "");
        LogUtil.logWarning("MyBookListAdapter", "within onDownloadSuccess, init updateBookDowloadStatusInBackground" + libraryFragment.currentTab);
        updateBookDownloadStatus(pBookId, pFileName);
    }

    /**
     * Marks the row "Remove", flags the full list for reload, and clears in-memory pending state;
     * the session entry is not touched here.
     */
    public void onDownloadCompleted(String pBookId) {
        LogUtil.logWarning("MyBookListAdapter", "Within onDownloadcompleted " + libraryFragment.currentTab);
        LibraryState.allListChanged = true;
        setBookStatus(pBookId, "Remove");
        clearPendingState();
        notifyDataSetChanged();
    }

    /**
     * Settles the persisted download when the list is loaded. Success runs the full unzip and
     * report path. Failure deletes local data and clears all pending state. Running or pending
     * marks the row "Downloading". Any other status only redraws.
     */
    public void refreshList() {

        LogUtil.logWarning("MyBookListAdapter", "within refreshList " + libraryFragment.currentTab);
        loadPendingDownload();
        int status = getDownloadStatus(pendingDownloadId);
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            LogUtil.logWarning("MyBookListAdapter", "within refreshList STATUS_SUCCESSFUL" + libraryFragment.currentTab);
            LibraryState.downloadInProgress = false;
            String filePath = getDownloadedFilePath(pendingDownloadId);
            // This path returns without redrawing; the status task redraws when it completes.
            onDownloadSuccess(pendingBookIdExist, filePath);
            session.setPendingDownloadId("");
            return;
        } else if (status == DownloadManager.STATUS_FAILED) {
            LogUtil.logWarning("MyBookListAdapter", "within refreshList STATUS_FAILED" + libraryFragment.currentTab);
            LibraryState.downloadInProgress = false;
            onDownloadFailed(pendingBookIdExist);
            clearPendingState();
            session.setPendingDownloadId("");
        } else if ((status == DownloadManager.STATUS_RUNNING) || (status == DownloadManager.STATUS_PENDING)) {
            LogUtil.logWarning("MyBookListAdapter", "within refreshList STATUS_RUNNING || STATUS_PENDING");
            LibraryState.downloadInProgress = true;
            setBookStatus(pendingBookIdExist, "Downloading");
        }
        notifyDataSetChanged();
    }

    /**
     * Like refreshList, but a successful download goes straight to onDownloadCompleted, with no
     * unzip and no server report. On success or failure the in-progress flag is reset. On failure
     * the session is cleared, but files are left untouched.
     */
    private void refreshPendingDownload() {
        LogUtil.logWarning("MyBookListAdapter", "within refreshList2");
        loadPendingDownload();
        int status = getDownloadStatus(pendingDownloadId);
        // No id in the session gives status -1, so only the redraw below runs.
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            LogUtil.logWarning("MyBookListAdapter", "within refreshList2 STATUS_SUCCESSFUL & starting onDownloadcompleted(), pendingBookId" + pendingBookIdExist);
            LibraryState.downloadInProgress = false;
            // onDownloadCompleted redraws the list itself, so returning here skips nothing.
            onDownloadCompleted(pendingBookIdExist);
            return;
        } else if (status == DownloadManager.STATUS_FAILED) {
            LogUtil.logWarning("MyBookListAdapter", "within refreshList2 STATUS_FAILED " + libraryFragment.currentTab);
            LibraryState.downloadInProgress = false;
            setBookStatus(pendingBookIdExist, "Download");
            session.setPendingDownloadId("");
        } else if ((status == DownloadManager.STATUS_RUNNING) || (status == DownloadManager.STATUS_PENDING)) {
            LogUtil.logWarning("MyBookListAdapter", "within refreshList2 STATUS_RUNNING || STATUS_PENDING " + libraryFragment.currentTab);
            LibraryState.downloadInProgress = true;
            setBookStatus(pendingBookIdExist, "Downloading");
        }
        notifyDataSetChanged();
    }

    /**
     * Paged results are appended only on the "All eBooks" tab; on other tabs the call does
     * nothing.
     */
    public void appendBooks(ArrayList pBookList) {
        if (libraryFragment.currentTab.equalsIgnoreCase("All eBooks")) {
            bookList.addAll(pBookList);
            notifyDataSetChanged();
        }
    }

    /**
     * The "All eBooks" tab appends each page, creating the list if needed, while other tabs
     * replace it with the caller's list. The first load of "All eBooks" also settles any persisted
     * download through refreshList, which redraws.
     */
    public void updateList(ArrayList pBookList) {
        if (libraryFragment.currentTab.equalsIgnoreCase("All eBooks")) {
            if (bookList != null)
                bookList.addAll(pBookList);
            else {
                bookList = new ArrayList<BookEntity>();
                bookList.addAll(pBookList);
            }
        } else
            bookList = pBookList;
        if ((libraryFragment.currentTab.equalsIgnoreCase("All eBooks")) && !initialLoadDone) {
            refreshList();
        } else
            notifyDataSetChanged();
    }

    /**
     * Sets every row to "Remove" or "Download" by membership in the given id list, so a
     * "Downloading" label is overwritten. It does not notify the adapter; the caller must redraw.
     */
    public void updateDownloadStatuses(List downloadedBooks) {
        BookEntity book = null;
        for (int i = 0; i < bookList.size(); i++) {
            book = (BookEntity) bookList.get(i);
            if (downloadedBooks.contains(book.getBookIdExist())) {
                book.setDonloadStatus("Remove");
            } else {
                book.setDonloadStatus("Download");
            }
        }
    }

    /**
     * Callback for a click on the row body, receiving the bound entity.
     */
    public interface BookClickListener {
        void onBookClick(BookEntity book);
    }

}
