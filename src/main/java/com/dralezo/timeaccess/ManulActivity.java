/*
 * Opens bundled PDF manuals. Each of the three buttons passes a fixed asset file name to click,
 * which copies that asset once into a reports folder under the app cache, wraps the copy in a
 * FileProvider content URI and asks an installed viewer to show it. The tmpFolder field is set in
 * onCreate and shared by click and copyFileFromAssets, so both rely on onCreate having run first.
 */
package com.dralezo.timeaccess;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ManulActivity extends AppCompatActivity {
    private static final int EXT_STORAGE_PERMISSION_CODE = 101;

    Button admin,tc,report;

    private String TAG = " MainAcitivity";
    /**
     * Replaced in onCreate by the cache path, so this external-storage value is never the one used
     * to build file paths.
     */
    private String tmpFolder = Environment.getExternalStorageDirectory().getPath();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manul);

        tmpFolder = getCacheDir()+"/reports";
        // mkdirs creates the folder and any missing parents, and does nothing if it already
        // exists.
        new File(tmpFolder).mkdirs();

        admin = findViewById(R.id.btndaily);
        tc = findViewById(R.id.btnMonthly);
        report = findViewById(R.id.btnRotation);

        admin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String fileName = "TimeAccess Manual.pdf";
                click(fileName);
            }
        });

        tc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String fileName = "TeamConnect Manual.pdf";
                click(fileName);
            }
        });

        report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String fileName = "Web Reports.pdf";
                click(fileName);
            }
        });
    }


    private void click(String fileName ) {
        //used for loading from assets
        copyFileFromAssets(fileName);
        File tmpFile = new File(tmpFolder+"/"+fileName);
        // FileProvider.getUriForFile throws IllegalArgumentException when the file lies outside
        // the paths the provider is configured to share.
        Uri fileUri = FileProvider.getUriForFile(this, "com.dralezo.timeaccess.fileprovider", tmpFile);


        Log.i(TAG, "Launching viewer "+fileName+" "+tmpFile.getAbsolutePath());

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(fileUri, "application/pdf");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // setFlags replaces the whole flag set, so after this line only NEW_TASK is set; the read
        // grant is then added on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The grant lets the external viewer open the content URI, which it could not read
        // otherwise.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            Log.i(TAG, "Staring pdf viewer activity");
            startActivity(intent);
        } catch (ActivityNotFoundException  e) {
            Log.e(TAG, e.getMessage());
        }
    }


    private void copyFileFromAssets(String fileName) {
        Log.i(TAG, "Copy file from asset:"+fileName);
        AssetManager assetManager = getAssets();

        File cachePdfFile = new File(tmpFolder+"/"+fileName);

        try {
            Log.d(TAG,"Copying from assets folder to cache folder");

            // An existing cached copy is reused as is, so later taps skip the asset read.
            if(cachePdfFile.exists()==true) {
                Log.d(TAG,"Cache file exists at:"+cachePdfFile.getAbsolutePath());
            } else {
                Log.d(TAG,"Cache file does NOT exist at:"+cachePdfFile.getAbsolutePath());

                InputStream in = assetManager.open(fileName);
                OutputStream out = new FileOutputStream(cachePdfFile);

                copyFile(in, out);

                in.close();
                out.flush();
                out.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Error in copying file from assets "+fileName);
            e.printStackTrace();
            // A partial copy would otherwise be reused by every later tap.
            cachePdfFile.delete();
        }
    }

    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        // read returns -1 at end of stream, and only the bytes it reports are written: a 2500-byte
        // file goes out as 1024, 1024 and 452.
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    /**
     * Lists only top-level asset names whose lowercase form ends in "pdf", so "Guide.PDF" is
     * included; on a read error the list comes back empty after a toast.
     */
    private List<String> getPDFFromAssets() {
        List<String> pdfs = new ArrayList<String>();
        AssetManager assets = getAssets();
        try {
            String[] files = assets.list("");
            for (String fileName : files) {
                if(fileName.toLowerCase().endsWith("pdf")) {
                    pdfs.add(fileName);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not read files from assets folder");
            Toast.makeText(this, "Could not read files from assets folder", Toast.LENGTH_LONG).show();
        }
        return pdfs;
    }



}
