/*
 * Shows the recordings from SQLiteDAO in a two-line list and shares one when it is tapped.
 * shareRecording has CSVFileContentProvider write the recording into a cache-folder file under the
 * name it picks. It then builds an ACTION_SEND intent whose stream URI names that file under
 * CacheFileProvider's authority, so the receiving app reads the file through openFile. The DAO is
 * opened in onCreate and closed in onDestroy, and the list is read only once, when the activity is
 * created.
 */
package com.sylavo.app.appaconnect;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.sylavo.app.appaconnect.btdevice.APPADMMModule;
import com.sylavo.app.appaconnect.file.CSVFileContentProvider;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.List;

/**
 * Lists the stored recordings. A tap exports one as a CSV file into the cache folder and offers it
 * to ACTION_SEND through CacheFileProvider.
 */
public class RecordingActivity extends AppCompatActivity {

    private SQLiteDAO mSQLiteDAO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recording);
        mSQLiteDAO = new SQLiteDAO(this);
        ListView listView = findViewById(R.id.recording_list);
        // Recordings added or removed while this activity is open appear only once it is created
        // again.
        listView.setAdapter(new RecordingAdapter(this, mSQLiteDAO.getRecordings()));
        listView.setOnItemClickListener((parent, view, position, id) ->
                shareRecording((RecordingInfo) parent.getItemAtPosition(position)));
    }

    @Override
    protected void onDestroy() {
        mSQLiteDAO.close();
        super.onDestroy();
    }

    private void shareRecording(RecordingInfo recording) {
        CSVFileContentProvider contentProvider = new CSVFileContentProvider(mSQLiteDAO, recording.mRecordingID, this);
        String fileName = contentProvider.getFileName();
        try {
            // A recording type with no formatter gives no file.
            if (!contentProvider.CreateFile(new File(getCacheDir(), fileName))) {
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
            // When the export fails to write, nothing is shared and the error goes only to the
            // log.
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/csv");
        // Uri.encode keeps a name with spaces or slashes as one path segment, which
        // getLastPathSegment in CacheFileProvider decodes back to the file name.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + SystemReference.getProviderAuthority() + "/" + Uri.encode(fileName)));
        intent.putExtra(Intent.EXTRA_SUBJECT, fileName);
        // This flag lets the app picked in the chooser open this one URI for reading.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }

    /**
     * Two lines for each recording: its name, then its date and type.
     */
    private static class RecordingAdapter extends ArrayAdapter<RecordingInfo> {

        RecordingAdapter(Context context, List<RecordingInfo> recordings) {
            // The base adapter writes the item's toString into text1; getView then replaces it
            // with the recording name.
            super(context, android.R.layout.simple_list_item_2, android.R.id.text1, recordings);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base call reuses or inflates the row first, so that both text views exist before
            // they are filled.
            View view = super.getView(position, convertView, parent);
            RecordingInfo recording = getItem(position);
            ((TextView) view.findViewById(android.R.id.text1)).setText(recording.mRecordingName);
            ((TextView) view.findViewById(android.R.id.text2)).setText(
                    DateFormat.getDateTimeInstance().format(recording.mRecordingDate) + "  "
                    + getContext().getString(APPADMMModule.getRecordingTypeStringID(recording.mRecordingType)));
            return view;
        }
    }
}
