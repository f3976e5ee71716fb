package com.sylavo.app.appaconnect.file;

import com.sylavo.app.appaconnect.RecordingInfo;
import com.sylavo.app.appaconnect.SQLiteDAO;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes one stored recording into a file, one line for each content the subclass gives.
 */
public abstract class FileContentProvider {

    protected final SQLiteDAO mSQLiteDAO;
    protected final RecordingInfo mRecordingInfo;

    public FileContentProvider(SQLiteDAO sqliteDAO, long recordingID) {
        mSQLiteDAO = sqliteDAO;
        mRecordingInfo = sqliteDAO.getRecordingInfo(recordingID);
    }

    public abstract String getFileName();

    /**
     * Replaces the file with every content line; true once it is written.
     */
    public boolean CreateFile(File file) throws IOException {
        try (Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
            while (hasNextContent()) {
                writer.write(getNextContent());
                writer.write("\r\n");
            }
        }
        return true;
    }

    protected abstract boolean hasNextContent();

    protected abstract String getNextContent();
}
