/*
 * Checks that the recordings screen lists what the database holds and that tapping a row shares a
 * CSV export through the app's content provider. The test seeds two recordings directly through
 * SQLiteDAO and closes it before building the activity. It then forces the list to create its rows
 * and clicks one. The chooser it starts is unwrapped to the ACTION_SEND intent, and that intent's
 * stream is read through the content resolver and compared with the file of the same name in the
 * cache dir.
 */
package com.sylavo.app.appaconnect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.sylavo.lib.protocol.ReadingInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class RecordingActivityTest {

    @Test
    public void listsRecordingsAndTapSharesTheCsvThroughTheProvider() throws Exception {
        SQLiteDAO sqliteDAO = new SQLiteDAO(RuntimeEnvironment.getApplication());
        // Only this recording gets a reading (42); the "By app" recording is left empty.
        long id = sqliteDAO.createNewRecording("Memory 1", 2, 0, new Date());
        ReadingInfo reading = new ReadingInfo();
        reading.setReading(42);
        sqliteDAO.attachRecordReading(id, reading);
        sqliteDAO.createNewRecording("By app", 0, 1, new Date());
        sqliteDAO.close();
        RecordingActivity activity = Robolectric.buildActivity(RecordingActivity.class).setup().get();

        ListView list = activity.findViewById(R.id.recording_list);
        shadowOf(list).populateItems();
        // The recording created first is expected at position 1, not 0.
        assertEquals(2, list.getChildCount());
        TextView name = list.getChildAt(1).findViewById(android.R.id.text1);
        TextView details = list.getChildAt(1).findViewById(android.R.id.text2);
        assertEquals("Memory 1", name.getText().toString());
        assertEquals(true, details.getText().toString().endsWith(activity.getString(R.string.MEMORY)));

        shadowOf(list).performItemClick(1);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(SystemReference.getProviderAuthority(), uri.getAuthority());
        // The URI's last path segment names the exported file in the cache dir, so the resolver's
        // bytes can be checked against the file on disk.
        File file = new File(activity.getCacheDir(), uri.getLastPathSegment());
        // Left open: closing a descriptor fails under Robolectric on Java 17 (java.io not opened).
        InputStream stream = activity.getContentResolver().openInputStream(uri);
        // The buffer is sized to the file, and the next assertion expects one read call to fill
        // it.
        byte[] shared = new byte[(int) file.length()];
        assertEquals(shared.length, stream.read(shared));
        assertEquals(new String(Files.readAllBytes(file.toPath())), new String(shared));
        // The CSV holds the reading formatted the way ReadingInfo formats it for this context.
        assertEquals(true, new String(shared).contains(reading.getReadingString(activity)));
    }
}
