/*
 * Lists the files of a report passed in as JSON and, on a tap, downloads the chosen file and hands
 * it to another app to view. onCreate parses the report, fills the shared files list that the
 * adapter reads, and points tmpFolder at a reports folder in the cache. A row tap posts the file
 * id with the stored token and email. A background task then streams the reply through
 * writeResponseBodyToDisk, which records the target in chosenFile, and fires an ACTION_VIEW Intent
 * on a FileProvider URI. chosenFile must be set by the write before the view Intent is built.
 */
package com.dralezo.timeaccess;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;

public class FilesActivity extends AppCompatActivity {
    private static final String TAG = "FilesActivity";
    Gson gson = new Gson();
    /**
     * Replaced in onCreate by the report's list; the adapter indexes this field directly for its
     * item count and for binding.
     */
    List<File> files = new ArrayList<>();
    FilesAdapter filesAdapter = new FilesAdapter();
    RecyclerView filesRV;
    Report report;
    NetworkController networkController;
    /**
     * Written by writeResponseBodyToDisk and read right after by the same background task to build
     * the view Intent.
     */
    java.io.File chosenFile;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    private static final int EXT_STORAGE_PERMISSION_CODE = 101;

    private String tmpFolder = Environment.getExternalStorageDirectory().getPath();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_files);

        // Replace the VM policy with one that has no checks enabled
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // The launching Intent must carry the report as JSON under "data"; Gson maps it onto
        // Report, and its file list becomes the adapter's data.
        report = gson.fromJson(getIntent().getStringExtra("data"),Report.class);
        files = report.getFiles();

        // Holds the token and email that each download request sends.
        prefs = getSharedPreferences(getResources().getString(R.string.prefs), Context.MODE_PRIVATE);

        filesRV=findViewById(R.id.filesRV);
        filesRV.setLayoutManager(new LinearLayoutManager(this));
        filesRV.setAdapter(filesAdapter);

        // This overrides the external-storage path set in the field initialiser, so downloads
        // always land in the app's cache. FileProvider.getUriForFile only accepts files under a
        // path the "com.dralezo.timeaccess.fileprovider" authority declares.
        tmpFolder = getCacheDir() + "/reports";
        new java.io.File(tmpFolder).mkdirs();
    }

    /**
     * As an inner class, the adapter reads the activity's files, prefs and tmpFolder fields
     * directly rather than holding its own copies.
     */
    public class FilesAdapter extends RecyclerView.Adapter<FilesAdapter.VH> {


        public class VH extends RecyclerView.ViewHolder{
            TextView tvFileName;
            ImageView extensionImg;

            public VH(@NonNull final View itemView) {
                super(itemView);
                tvFileName=itemView.findViewById(R.id.tvFileName);
                extensionImg=itemView.findViewById(R.id.notificationImage);
            }
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row itself.
            return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.files_listitem,parent,false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {

            final File file = files.get(position);

            holder.tvFileName.setText(file.getFilename());

            // Takes the text between the first and second dot. "summary.pdf" gives "pdf", but
            // "week.1.pdf" gives "1", and a name without a dot gives "". Any value not listed below
            // leaves the holder's current image unchanged.
            String[] parts = file.getFilename().split("\\.");
            String extension = parts.length > 1 ? parts[1] : "";
            if(extension.equals("pdf")){
                holder.extensionImg.setImageResource(R.drawable.pdf);
            }else
                if(extension.equals("csv")){
                    holder.extensionImg.setImageResource(R.drawable.csv);
                }else
                    if(extension.equals("dat")){
                        holder.extensionImg.setImageResource(R.drawable.dat);
                    }else
                        if(extension.equals("xlsx")){
                            holder.extensionImg.setImageResource(R.drawable.xls);
                        }

            // The listener captures this row's file, so each tap requests the file shown in that
            // row.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    JsonObject requestBody = new JsonObject();
                    // The file's getFile value, not its display name, is sent as "file_id" in a
                    // JSON body.
                    requestBody.add("file_id",new JsonPrimitive(file.getFile()));

                    Log.d(TAG, "onClick: "+file.getFile());

                    // A new NetworkController is built on every tap from the
                    // RetrofitClientInstanceDO instance and stored in the activity field.
                    networkController = RetrofitClientInstanceDO.getRetrofitInstance().create(NetworkController.class);

                    // The token gets a "Bearer " prefix; with no stored token, prefs returns null
                    // and the header text becomes "Bearer null".
                    networkController.getFile("Bearer "+prefs.getString("token",null), prefs.getString(
                            "email",
                            null),requestBody).enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, final retrofit2.Response<ResponseBody> response) {

                            // An error reply has no body to save.
                            if (!response.isSuccessful()) {
                                Toast.makeText(FilesActivity.this, RetrofitClientInstance.errorMessage(response), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            Log.d(TAG, "onResponsex: "+response.body().contentType());
                            Log.d(TAG, "onResponsex: "+call.toString());
                            // Retrofit delivers onResponse on the main thread, so the disk write
                            // and the view Intent run in an AsyncTask to keep file I/O off that
                            // thread.
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... voids) {
                                    boolean writtenToDisk = writeResponseBodyToDisk(response.body(), file.getFilename());
                                    Log.d(TAG, "file download was a success? " + writtenToDisk);

                                    // When the write fails or the name is refused, nothing is
                                    // shown to the user.
                                    if (writtenToDisk) {

                                        MimeTypeMap myMime = MimeTypeMap.getSingleton();
                                        Log.d(TAG, "doInBackground: "+chosenFile.getName());
                                        Log.d(TAG, "doInBackground: "+chosenFile.getAbsolutePath());
                                        String mimeType = myMime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(chosenFile.getName()));
                                        if(mimeType==null){
                                            mimeType="*/*";
                                        }
                                        Intent newIntent = new Intent(Intent.ACTION_VIEW);
                                        // The authority must match the provider declared for the
                                        // app, and chosenFile must lie under a path that provider
                                        // shares; otherwise getUriForFile throws
                                        // IllegalArgumentException.
                                        Uri myUri = FileProvider.getUriForFile(FilesActivity.this,"com.dralezo.timeaccess.fileprovider",chosenFile);

                                        Log.d(TAG, "doInBackground: "+myUri);
                                        newIntent.setDataAndType(myUri,mimeType);
                                        // The read grant lets the receiving app open the content
                                        // URI without storage permission of its own.
                                        newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                        try {
                                            // startActivity is called from the background thread.
                                            // Only the no-handler toast is posted back to the UI
                                            // thread, because Toast needs it.
                                            startActivity(newIntent);
                                        } catch (ActivityNotFoundException e) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(FilesActivity.this, "No handler found to open this file", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    }
                                    return null;
                                }
                            }.execute();
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                        }
                    });
                }
            });
        }

        @Override
        public int getItemCount() {
            return files.size();
        }

        /**
         * Copies body to tmpFolder/fileName and returns true only when the whole stream has been
         * written and flushed. Both paths are made canonical, and the target must start with the
         * base path plus a separator. So a name such as "../x", or one that resolves to the folder
         * itself, gets false before any file is opened.
         */
        private boolean writeResponseBodyToDisk(ResponseBody body, String fileName) {
            try {
                java.io.File baseDir = new java.io.File(tmpFolder).getCanonicalFile();
                java.io.File target = new java.io.File(tmpFolder+  java.io.File.separator + fileName).getCanonicalFile();
                if (!target.getPath().startsWith(baseDir.getPath() + java.io.File.separator)) {
                    return false;
                }
                // Set only after the path check passes, so a refused name leaves the previous
                // value in place.
                chosenFile = target;

                InputStream inputStream = null;
                OutputStream outputStream = null;

                try {
                    // Copies in 4096-byte chunks. contentLength is -1 when the reply gives no
                    // length, which only affects the progress log.
                    byte[] fileReader = new byte[4096];

                    long fileSize = body.contentLength();
                    long fileSizeDownloaded = 0;

                    inputStream = body.byteStream();
                    outputStream = new FileOutputStream(chosenFile);

                    while (true) {
                        int read = inputStream.read(fileReader);

                        if (read == -1) {
                            break;
                        }

                        outputStream.write(fileReader, 0, read);

                        fileSizeDownloaded += read;

                        Log.d(TAG, "file download: " + fileSizeDownloaded + " of " + fileSize);
                    }

                    outputStream.flush();

                    return true;
                } catch (IOException e) {
                    return false;
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }

                    if (outputStream != null) {
                        outputStream.close();
                    }
                }
            } catch (IOException e) {
                return false;
            }
        }
    }
}
