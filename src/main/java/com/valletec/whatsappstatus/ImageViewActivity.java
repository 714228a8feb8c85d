/*
 * Decodes the named file from the WhatsApp/Media/.Statuses folder under external storage into the
 * layout's ImageView in one step during onCreate.
 */
package com.valletec.whatsappstatus;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ImageView;

/**
 * Shows the status image whose file name comes in the "image" extra.
 */
public class ImageViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);
        String name = getIntent().getStringExtra("image");
        ImageView image = findViewById(R.id.imageView);
        // The path is the storage root, the fixed folder and the name joined as strings;
        // decodeFile returns null for a missing or unreadable file, which leaves the view empty.
        image.setImageBitmap(BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().toString() + "/WhatsApp/Media/.Statuses/" + name));
    }
}
