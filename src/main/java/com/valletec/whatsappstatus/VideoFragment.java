/*
 * Lists the .mp4 files found in the .Statuses folder under external storage as a three-column grid
 * of video thumbnails, newest first, and lets the user check items to save copies or share them.
 * onCreateView wires the views and calls GetFiles, which scans the folder, fills list_news1 and
 * installs a fresh CardAdapter2; pull-to-refresh and the close button rebuild the adapter the same
 * way. The inner adapter and the fragment share state: checkbox clicks update counter and each
 * Model's selected flag, and show or hide the selection bar. The save and share handlers then read
 * those selected flags back from the adapter's list and build paths by joining the folder with
 * each stored file name.
 */
package com.valletec.whatsappstatus;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class VideoFragment extends Fragment {
    /**
     * list_news1 is the list the current adapter shows; GetFiles clears and refills it in place,
     * while the close handler replaces it with a new list.
     */
    private List<Model> list_news1, multiselect_list;

    private RecyclerView recyclerView1;
    private RecyclerView.Adapter adapter1;
    private AdView mAdView;
    private TextView emptyLabel;
    ArrayList<Uri> shareUris = new ArrayList<>();
    Button sendButton;
    Button shareButton;
    LinearLayout selectionBar;
    ImageButton closeButton;
    TextView countText;
    /**
     * Number of checked boxes, raised and lowered by the checkbox listener and reset to 0 by
     * GetFiles and the close handler; the selection bar is shown only while it is above 0.
     */
    int counter = 0;
    ProgressDialog pdialog;
    boolean isMultiSelect = false;
    Menu context_menu;
    ActionMode mActionMode;
    SwipeRefreshLayout swipe;
    boolean gbemilosi;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_blank, container, false);
        mAdView = v.findViewById(R.id.adView);
        AdRequest ad = new AdRequest.Builder().build();
        mAdView.loadAd(ad);

        emptyLabel = v.findViewById(R.id.textView);
        countText = v.findViewById(R.id.count);
        sendButton = v.findViewById(R.id.send);
        shareButton = v.findViewById(R.id.share);
        pdialog = new ProgressDialog(getActivity());
        pdialog.setMessage("Reading status");
        selectionBar = v.findViewById(R.id.ll);
        closeButton = v.findViewById(R.id.close);
        swipe = v.findViewById(R.id.swipe);
        // GetFiles runs synchronously here, so by the time setRefreshing(false) runs the list and
        // adapter are already rebuilt.
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                GetFiles();
                swipe.setRefreshing(false);
                Toast.makeText(getActivity(), "Status Updated", Toast.LENGTH_LONG).show();
            }
        });


        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clearing the selection copies every item into a new list with its flag set false
                // and installs a new adapter on it, so all checkboxes and overlays redraw
                // unchecked; counter is reset to match.
                if (selectionBar.getVisibility() == View.VISIBLE) {
                    list_news1 = new ArrayList<>();
                    selectionBar.setVisibility(View.GONE);
                    List<Model> items = ((CardAdapter2) adapter1).getItems();

                    for (int i = 0; i < items.size(); i++) {
                        Model item = items.get(i);
                        item.setSelected(false);
                        list_news1.add(item);
                    }
                    adapter1 = new CardAdapter2(list_news1, multiselect_list, getActivity());
                    recyclerView1.setAdapter(adapter1);
                    adapter1.notifyDataSetChanged();
                    counter = 0;

                }
            }
        });

        recyclerView1 = v.findViewById(R.id.rec1);

        // set a GridLayoutManager with vertical orientation and 3 columns
        recyclerView1.setHasFixedSize(true);
        recyclerView1.setLayoutManager(new GridLayoutManager(getActivity(), 3, GridLayoutManager.VERTICAL, false));

        list_news1 = new ArrayList<>();
        multiselect_list = new ArrayList<>();

        // Must run after recyclerView1 and list_news1 are set, because GetFiles fills the list and
        // attaches the adapter to the view.
        GetFiles();

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String data = "";
                List<Model> items = ((CardAdapter2) adapter1).getItems();
                // Several content URIs go out in one ACTION_SEND_MULTIPLE intent; the
                // read-permission flag lets the chosen app open them through the FileProvider
                // authority.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

                // shareUris is a field reused on every tap, so it is emptied first to keep URIs
                // from earlier shares out.
                shareUris.clear();

                sharingIntent.setType("video/mp4");
                sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                for (int i = 0; i < items.size(); i++) {
                    Model item = items.get(i);
                    if (item.isSelected()) {

                        String fileName = item.getProduct_name();
                        shareUris.add(FileProvider.getUriForFile(getActivity(), "com.valletec.whatsappstatus.provider", new File(Environment.getExternalStorageDirectory().toString() + "/WhatsApp/Media/.Statuses/" + fileName)));

                        // The same list object is put again for each selected item, so after the
                        // loop the extra holds every URI added.
                        sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareUris);
                        data = data + "\n" + fileName;
                    }
                    Log.d("absentees", shareUris.toString());
                }
                startActivity(Intent.createChooser(sharingIntent, "Share via"));
                if (data.isEmpty()) {

                    data = "All students are present";
                }
                Log.d("Absent Students", data + "\n");
            }
        });
        return v;
    }

    /**
     * Rebuilds the grid from the folder's current contents; when the folder does not exist nothing
     * changes, and the old adapter and empty label stay as they were.
     */
    public void GetFiles() {
        File f = new File(Environment.getExternalStorageDirectory().toString() + "/WhatsApp/Media/.Statuses");
        Log.d("makagini", Environment.getExternalStorageDirectory() + "/WhatsApp/Media/.Statuses");
        if (f.exists()) {
            File[] files = f.listFiles();
            // the folder may be unreadable, e.g. without storage permission
            if (files == null) {
                return;
            }
            if (files.length > 1) {
                // Sorts by lastModified descending: a file modified at 200 ms comes before one
                // modified at 100 ms, and equal times compare as 0.
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File o1, File o2) {

                        if (o1.lastModified() > o2.lastModified()) {
                            return -1;
                        } else if (o1.lastModified() < o2.lastModified()) {
                            return +1;
                        } else {
                            return 0;
                        }
                    }

                });
                }

            // start from an empty list so a refresh does not duplicate entries
            list_news1.clear();
            // Resetting counter and hiding the bar matches the fresh, unselected Models created
            // below.
            counter = 0;
            selectionBar.setVisibility(View.GONE);
            for (int i = 0; i < files.length; i++) {
                Model product_details = new Model(null);
                product_details.setProduct_name(files[i].getName());
                Log.d("thestatuses", String.valueOf(files[i].getName()));
                // The check is a case-sensitive suffix test without a dot, so "a.MP4" is left out
                // while any name ending in the letters mp4 is kept; a Model is built for every
                // file but added only when it passes.
                if (files[i].getName().endsWith("mp4")) {
                    list_news1.add(product_details);
                }
            }

            // A new adapter is made on each scan; it holds list_news1 itself, so later in-place
            // edits to that list are what the adapter shows.
            adapter1 = new CardAdapter2(list_news1, multiselect_list, getActivity());
            emptyLabel.setVisibility(View.GONE);
            recyclerView1.setAdapter(adapter1);
        }
    }

    public class CardAdapter2 extends RecyclerView.Adapter<CardAdapter2.ViewHolder> {
        String helper = "";
        public List<Model> selected_usersList = new ArrayList<Model>();
        public List<Model> model = new ArrayList<>();
        public Model product_details;
        Model selected;
        String id;
        private Context context;
        Intent intent;


        /**
         * The adapter keeps the caller's lists rather than copies, so getItems hands back the same
         * list the fragment filled.
         */
        public CardAdapter2(List<Model> product, List<Model> selected, Context context) {
            this.model = product;
            this.selected_usersList = selected;
            this.context = context;
        }

        public List<Model> getItems() {
            return model;
        }


        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.model_item, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // product_details and helper are adapter fields overwritten on every bind, so they
            // only hold the last bound row.
            product_details = model.get(position);
            String path = Environment.getExternalStorageDirectory().toString() + "/WhatsApp/Media/.Statuses/" + product_details.getProduct_name();
            MediaMetadataRetriever md = new MediaMetadataRetriever();
            md.setDataSource(path);
            // Grabs the frame 10 ms (10000 µs) into the video as the thumbnail; this runs on each
            // bind, as rows scroll into view.
            Bitmap bmp = md.getFrameAtTime(10000); //unit in microsecond
            try {
                md.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            holder.image.setImageBitmap(bmp);
            helper = product_details.getProduct_name();
            holder.title.setText(helper);
            // Checkbox state and overlay are set from the Model on each bind, because recycled
            // holders still show the previous row's state.
            holder.cb.setChecked(model.get(position).isSelected());
            holder.view.setVisibility(model.get(position).isSelected() ? View.VISIBLE : View.INVISIBLE);
            // The Model is stored as the tag so the click listener updates the item this holder
            // showed when it was clicked.
            holder.cb.setTag(model.get(position));
            holder.cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;

                    // Example: checking two items takes counter from 0 to 2 and shows "2";
                    // unchecking one hides the bar at first, then counter 1 shows it again with
                    // "1".
                    if (cb.isChecked()) {
                        counter = counter + 1;
                        holder.view.setVisibility(View.VISIBLE);
                    } else {
                        counter = counter - 1;
                        selectionBar.setVisibility(View.GONE);
                        holder.view.setVisibility(View.INVISIBLE);

                    }
                    if (counter > 0) {

                        selectionBar.setVisibility(View.VISIBLE);
                        countText.setText(String.valueOf(counter));
                    }
                    if (counter <= 0) {

                        selectionBar.setVisibility(View.GONE);
                    }
                    Model item = (Model) cb.getTag();
                    item.setSelected(cb.isChecked());
                    // position was captured at bind time; for the same row it refers to the same
                    // Model as the tag, so both writes set one flag.
                    model.get(position).setSelected(cb.isChecked());
                }
            });
        }

        @Override
        public int getItemCount() {
            return model.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public ImageView image;
            public TextView title;
            public LinearLayout view;
            public CheckBox cb;

            public ViewHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.imageView);
                title = itemView.findViewById(R.id.textView4);
                view = itemView.findViewById(R.id.viewn);
                cb = itemView.findViewById(R.id.checkBox2);

                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // Opens the Video activity with the title text under the extra "vid"; that text is
                // the bare file name set in onBindViewHolder, not a full path.
                Intent intent = new Intent(context, Video.class);
                intent.putExtra("vid", title.getText().toString());
                context.startActivity(intent);

            }

        }

    }

    /**
     * Copies every selected status into the Video folder on external storage, prefixing the name
     * with Status: abc.mp4 becomes /Video/Statusabc.mp4.
     */
    public void save() {

        String sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();

        List<Model> items = ((CardAdapter2) adapter1).getItems();

        for (int i = 0; i < items.size(); i++) {
            Model item = items.get(i);
            if (item.isSelected()) {

                String fileName = item.getProduct_name();
                File sourceLocation = new File(sdCard + "/WhatsApp/Media/.Statuses/" + fileName);
                File targetLocation = new File(sdCard + "/Video/" + "Status" + fileName);
                try {
                    // Commons IO copyFile creates a missing destination folder and overwrites an
                    // existing file of the same name; a toast is shown for each file copied.
                    FileUtils.copyFile(sourceLocation, targetLocation);
                    Toast.makeText(getActivity(), "saved succesfully in Video", Toast.LENGTH_LONG).show();
                    // Asking the media scanner to index the copy makes it visible to gallery and
                    // player apps; the callback only logs the result.
                    MediaScannerConnection.scanFile(getActivity(),
                            new String[]{targetLocation.toString()},
                            null,
                            new MediaScannerConnection.OnScanCompletedListener() {

                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    Log.i("ExternalStorage", "Scanned " + path + ":");
                                    Log.i("ExternalStorage", "-> uri=" + uri);
                                }
                            });

                } catch (IOException e) {
                    // A failed copy shows its message and the loop goes on to the next selected
                    // item.
                    Toast.makeText(getContext(), "message" + e.getMessage(), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        }
    }
}
