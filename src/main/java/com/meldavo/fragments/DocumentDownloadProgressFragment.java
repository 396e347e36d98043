/*
 * Fetches a document or map plan over HTTP into the current event's package folder while a dialog
 * shows percent progress. openDocument reuses a file already in documents/ and shows it at once,
 * otherwise it opens this dialog; downloadMap always downloads into maps/. The background task
 * writes to a .part file renamed only when complete, then finished dismisses the dialog and either
 * reports the map path to the listener, shows an error toast, or opens the document with a viewer
 * or e-mail chooser. The download's fields are set directly by the two static entry points and are
 * not saved in the fragment's state.
 */
package com.meldavo.fragments;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.BaseFragment;
import com.meldavo.packagemanager.PackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a document or a map plan into the current event's folder while a dialog shows the
 * progress, then opens the document with a viewer chosen by its MIME type (or attaches it to an
 * e-mail), or tells the map screen that its plan is there. A file already downloaded is not
 * fetched again.
 */
public class DocumentDownloadProgressFragment extends BaseFragment {

    /**
     * Told the server (scheme and authority), the full URL and the local path once a map plan is
     * downloaded.
     */
    public interface OnAssetDownloadListener {
        void onAssetDownloaded(String server, String assetUrl, String filePath);
    }

    private static final String TAG = "DocumentDownloadProgressFragment";

    /**
     * Set only by openDocument or downloadMap; a fragment the system recreates has them null.
     */
    private String title;
    private String url;
    private File file;
    private String mimeType;
    private boolean attachToEmail;
    private OnAssetDownloadListener assetListener;
    private DownloadTask task;
    private ProgressBar progressBar;
    private TextView percentText;

    public DocumentDownloadProgressFragment() {
        super();
        setLayout(R.layout.document_download_progress);
    }

    public static void openDocument(FragmentActivity activity, String title, String url, String fileName,
                                    String mimeType, boolean attachToEmail) {
        // localName strips characters that would upset the file path, so the same link always maps
        // to the same file.
        File file = new File(getEventDirectory(), "documents/" + localName(fileName));
        // A file left by an earlier download opens without the dialog; .part renaming keeps
        // half-downloaded files out of this check.
        if (file.exists()) {
            showFile(activity, title, file, mimeType, attachToEmail);
        } else {
            DocumentDownloadProgressFragment fragment = new DocumentDownloadProgressFragment();
            fragment.title = title;
            fragment.url = url;
            fragment.file = file;
            fragment.mimeType = mimeType;
            fragment.attachToEmail = attachToEmail;
            fragment.show(activity.getSupportFragmentManager(), TAG);
        }
    }

    public static void downloadMap(String locationUuid, FragmentActivity activity, String title, String url,
                                   OnAssetDownloadListener listener) {
        DocumentDownloadProgressFragment fragment = new DocumentDownloadProgressFragment();
        fragment.title = title;
        fragment.url = url;
        // No existence check here: a map is fetched again on every call.
        fragment.file = getMapFile(url);
        fragment.assetListener = listener;
        // the map asks for its plan from loader callbacks too, where a plain commit is refused
        activity.getSupportFragmentManager().beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
    }

    /**
     * Where a map plan downloaded from url is kept (the plan viewer reads it from there).
     */
    public static File getMapFile(String url) {
        return new File(getEventDirectory(), "maps/" + localName(url));
    }

    private static File getEventDirectory() {
        return PackageManager.getInstance().getPackageDirectory(
                EventsManager.getInstance().getCurrentEvent().getIdentifier());
    }

    private static String localName(String name) {
        // Removes every ?, % and :, e.g. "plan.pdf?v=2" becomes "plan.pdfv=2".
        return name.replace("?", "").replace("%", "").replace(":", "");
    }

    private static void showFile(FragmentActivity activity, String title, File file, String mimeType,
                                 boolean attachToEmail) {
        Intent intent;
        if (attachToEmail) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType(mimeType);
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            // Wrapped in a chooser titled with the localised "email" text.
            intent = Intent.createChooser(intent, LocalizationManager.getString("email"));
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), mimeType);
        }
        // A device with no app for the MIME type gets a toast instead of a crash.
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, LocalizationManager.getString("compatible_application_not_found"),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // url is null only when the system recreated the fragment, so the dialog is closed at
        // once.
        if (url == null) {
            // recreated without its download: nothing to show
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().setTitle(LocalizationManager.getString("downloading"));
        ((TextView) view.findViewById(R.id.download_title)).setText(title);
        progressBar = (ProgressBar) view.findViewById(R.id.download_progress);
        percentText = (TextView) view.findViewById(R.id.download_percent);
        // task == null keeps a second view creation on the same instance from starting a second
        // download.
        if (task == null && url != null) {
            task = new DownloadTask();
            task.execute();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (task != null) {
            // Interrupts the task; the copy loop also checks isCancelled, and a cancelled
            // AsyncTask never calls onPostExecute, so no toast follows a user cancel.
            task.cancel(true);
        }
    }

    private void finished(boolean success) {
        // The activity is taken before dismissing, and nothing more is done when the fragment is
        // already detached.
        FragmentActivity activity = getActivity();
        dismissAllowingStateLoss();
        if (activity == null) {
            return;
        }
        if (!success) {
            Toast.makeText(activity, LocalizationManager.getString("document_download_error"), Toast.LENGTH_LONG).show();
        } else if (assetListener != null) {
            Uri uri = Uri.parse(url);
            assetListener.onAssetDownloaded(uri.getScheme() + "://" + uri.getAuthority(), url, file.getPath());
        } else {
            showFile(activity, title, file, mimeType, attachToEmail);
        }
    }

    private class DownloadTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // Bytes go to a sibling .part file; the real name appears only after a complete
            // download.
            File partFile = new File(file.getPath() + ".part");
            try {
                file.getParentFile().mkdirs();
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Any status other than 200, redirects included, counts as failure.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                // -1 when the server sends no length; progress is then not published.
                int length = connection.getContentLength();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(partFile);
                try {
                    byte[] buffer = new byte[8192];
                    long total = 0;
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        if (isCancelled()) {
                            return false;
                        }
                        out.write(buffer, 0, read);
                        total += read;
                        if (length > 0) {
                            // Long arithmetic keeps total * 100 from overflowing: 4096 of 16384
                            // bytes gives 25.
                            publishProgress((int) (total * 100 / length));
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // The result is whether the rename worked; after it the finally delete finds no
                // .part file and does nothing.
                return partFile.renameTo(file);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                // Removes the partial file on every failure path, including cancel and exceptions.
                partFile.delete();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Progress before the view exists is dropped.
            if (progressBar != null) {
                progressBar.setProgress(values[0]);
                percentText.setText(values[0] + " %");
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Runs on the main thread, where the dialog can be dismissed and the viewer started.
            finished(success);
        }
    }

}
