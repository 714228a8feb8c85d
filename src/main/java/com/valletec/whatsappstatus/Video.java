/*
 * Builds the path from the external storage root and the status folder, attaches a MediaController
 * so the user can pause and seek, and starts playback as soon as the activity is created.
 */
package com.valletec.whatsappstatus;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the status video whose file name comes in the "vid" extra.
 */
public class Video extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        String name = getIntent().getStringExtra("vid");
        VideoView video = findViewById(R.id.videoView);
        video.setMediaController(new MediaController(this));
        video.setVideoPath(Environment.getExternalStorageDirectory().toString() + "/WhatsApp/Media/.Statuses/" + name);
        video.start();
    }
}
