// Stand-in for the AWS Mobile SDK's KinesisFirehoseRecorder (aws-android-sdk-kinesis): the jar is not served here
// and Firehose is out of reach; records are kept on disk in the given folder and submitting appends them to a
// local file per stream (<directory>/<stream>.sent). Only the members TTAnalyticsAgent calls.
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import android.util.Log;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Regions;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class KinesisFirehoseRecorder {
    private static final String TAG = KinesisFirehoseRecorder.class.getSimpleName();
    private static final String SAVED = ".saved";

    private final File mDirectory;

    public KinesisFirehoseRecorder(File directory, Regions region, AWSCredentialsProvider credentialsProvider) {
        mDirectory = directory;
        mDirectory.mkdirs();
        Log.d(TAG, "recorder in " + directory + ", region " + region.getName());
    }

    // keeps the record (one line) until submitAllRecords
    public synchronized void saveRecord(String record, String streamName) {
        try {
            append(new File(mDirectory, streamName + SAVED), record + "\n");
        } catch (IOException e) {
            Log.e(TAG, "saveRecord " + streamName + ", IOException: " + e.getMessage());
        }
    }

    // moves every saved record to its stream's .sent file
    public synchronized void submitAllRecords() {
        File[] saved = mDirectory.listFiles((dir, name) -> name.endsWith(SAVED));
        for (File file : saved == null ? new File[0] : saved) {
            String stream = file.getName().substring(0, file.getName().length() - SAVED.length());
            try {
                append(new File(mDirectory, stream + ".sent"), FileUtils.readFileToString(file, StandardCharsets.UTF_8));
                file.delete();
                Log.d(TAG, "submitted records of stream " + stream);
            } catch (IOException e) {
                Log.e(TAG, "submitAllRecords " + stream + ", IOException: " + e.getMessage());
            }
        }
    }

    private static void append(File file, String data) throws IOException {
        FileUtils.writeStringToFile(file, data, StandardCharsets.UTF_8, true);
    }
}
