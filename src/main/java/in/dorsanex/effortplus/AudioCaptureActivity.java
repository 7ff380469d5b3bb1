/*
 * Records microphone audio into the URI the caller supplies, using a single button that toggles.
 * The first tap opens the URI for writing through the ContentResolver and starts a MediaRecorder.
 * The second tap stops it, releases everything and returns RESULT_OK. A non-null recorder is the
 * only recording-state flag. release is shared by the failure path, the stop path and onDestroy.
 * Leaving any other way sets no result.
 */
package in.dorsanex.effortplus;

import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.Toast;

import in.dorsanex.effortaeoncredit.R;

import java.io.IOException;

/**
 * Records audio from the microphone (3GPP, AMR narrow band) into the file the caller names by
 * MediaStore.EXTRA_OUTPUT (a file or content URI). Stop returns RESULT_OK with that URI as data;
 * the callers then read the file at the path they passed. Back discards the recording.
 */
public class AudioCaptureActivity extends AppCompatActivity {
    private static final String TAG = "AudioCaptureActivity";

    private Uri outputUri;
    private MediaRecorder recorder;
    private ParcelFileDescriptor output;
    private Chronometer timer;
    private Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_capture);
        outputUri = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        timer = (Chronometer) findViewById(R.id.audio_capture_timer);
        button = (Button) findViewById(R.id.audio_capture_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // recorder doubles as the state: null means not yet recording.
                if (recorder == null) {
                    startRecording();
                } else {
                    stopRecording();
                    setResult(RESULT_OK, new Intent().setData(outputUri));
                    finish();
                }
            }
        });
    }

    private void startRecording() {
        // With no output URI the screen closes at once and returns no result.
        if (outputUri == null) {
            finish();
            return;
        }
        try {
            // Opening through the ContentResolver in "w" mode serves both file and content URIs.
            // The descriptor has to stay open while recording and is closed in release.
            output = getContentResolver().openFileDescriptor(outputUri, "w");
            recorder = new MediaRecorder();
            // MediaRecorder requires this order: source, then format, then encoder, then output
            // file, then prepare and start. Out of order it throws IllegalStateException.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(output.getFileDescriptor());
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Could not record to " + outputUri, e);
            Toast.makeText(this, "Could not start recording.", Toast.LENGTH_LONG).show();
            release();
            finish();
            return;
        }
        // Resetting the base to now makes the chronometer count from zero.
        timer.setBase(SystemClock.elapsedRealtime());
        timer.start();
        button.setText("Stop");
    }

    private void stopRecording() {
        timer.stop();
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop right after start leaves no valid file
            Log.e(TAG, "Recording stopped before any data", e);
        }
        // Released even when stop failed. The click handler still returns RESULT_OK in that case.
        release();
    }

    private void release() {
        // Null checks make release safe to call twice, as happens when onDestroy follows a stop.
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                Log.e(TAG, "Could not close " + outputUri, e);
            }
            output = null;
        }
    }

    @Override
    protected void onDestroy() {
        release();
        super.onDestroy();
    }
}
