/*
 * Lists the .jpg files in the hidden .Statuses media folder on external storage as a three-column
 * grid of checkable thumbnails, newest first, and lets the user copy or share the checked ones.
 * GetFiles rebuilds list_news1 and a fresh CardAdapter on creation and on every pull-to-refresh.
 * The adapter's checkbox listener updates the shared counter and shows the bottom bar while the
 * count is above zero. Save and share then walk the adapter's items and act on each Model marked
 * selected, finding its file by name in the same folder.
 */
package com.valletec.whatsappstatus;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.FileUtils;

public class BlankFragment extends Fragment {
    /**
     * Backing list of the current adapter; GetFiles clears and refills it in place, while the
     * close button swaps in a new list.
     */
    private  List<Model> list_news1;
    /**
     * Reused on every share tap, so it is cleared before each new intent is built.
     */
    ArrayList<Uri> shareUris = new ArrayList<>();

    private RecyclerView.Adapter adapter1;
    ProgressDialog pdialog;
    private TextView infoText;
    SwipeRefreshLayout swipe;
    Menu context_menu;
    boolean gbemilosi;
    private RecyclerView recyclerView1;

    private List<Model> multiselect_list;
    Button sendButton,shareButton;
    ImageButton closeButton;
    LinearLayout bottomBar;
    ActionMode mActionMode;
    TextView countText;
    /**
     * Net count of checkbox checks minus unchecks since the last reset by GetFiles or the close
     * button; it drives the bottom bar's visibility and the count text.
     */
    int counter =0;
    Handler handler = new Handler();
    boolean isMultiSelect = false;
    private AdView mAdView;

    public BlankFragment() {
        // Required empty public constructor
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_blank, container, false);
        mAdView = v.findViewById(R.id.adView);
        AdRequest ad=new AdRequest.Builder().build();
        mAdView.loadAd(ad);

        swipe=v.findViewById(R.id.swipe);
        // GetFiles runs synchronously on the main thread, so the refresh indicator can be stopped
        // right after it returns.
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                GetFiles();
                swipe.setRefreshing(false);
                Toast.makeText(getActivity(),"Status Updated",Toast.LENGTH_LONG).show();
            }
        });
        pdialog = new ProgressDialog(getActivity());
        pdialog.setMessage("Reading status");

        infoText=v.findViewById(R.id.textView);
        countText = v.findViewById(R.id.count);
        sendButton=v.findViewById(R.id.send);
        shareButton=v.findViewById(R.id.share);
        bottomBar =v.findViewById(R.id.ll);
        closeButton =v.findViewById(R.id.close);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The bar is only shown while counter is above zero, so this branch runs only when
                // something is checked.
                if (bottomBar.getVisibility()==View.VISIBLE){
                    list_news1 = new ArrayList<>();
                    bottomBar.setVisibility(View.GONE);
                    // Keeps the same Model objects but clears each selection flag; the new adapter
                    // then rebinds every checkbox unchecked.
                    List<Model> items = ((CardAdapter) adapter1).getItems();
                    for (int i = 0; i < items.size(); i++) {
                        Model item = items.get(i);
                        item.setSelected(false);
                        list_news1.add(item);
                    }
                    adapter1=new CardAdapter(list_news1,multiselect_list, getActivity());
                    recyclerView1.setAdapter(adapter1);
                    adapter1.notifyDataSetChanged();
                    counter=0;
                }

            }
        });


        //recycler 1
        recyclerView1 = v.findViewById(R.id.rec1);
        recyclerView1.setHasFixedSize(true);
        recyclerView1.setLayoutManager(new GridLayoutManager(getActivity(), 3, GridLayoutManager.VERTICAL, false));



//Fill data
        list_news1 = new ArrayList<>();
        multiselect_list = new ArrayList<>();
        // Must come after the views are found and both lists exist, because GetFiles clears
        // list_news1 and touches the bar, grid and info text.
        GetFiles();
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Collects the selected file names only for the debug log below.
                String data = "";
                final List<Model> items = ((CardAdapter) adapter1).getItems();
                Intent sharingIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                shareUris.clear();
                sharingIntent.setType("image/jpg");
                sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                for (int i = 0; i < items.size(); i++) {
                    Model item = items.get(i);
                    if (item.isSelected()) {
                        String fileName = item.getProduct_name();
                        // The file must lie under a path the FileProvider's configuration exposes
                        // for this authority, or getUriForFile throws IllegalArgumentException.
                        Uri uri = FileProvider.getUriForFile(getActivity(), "com.valletec.whatsappstatus.provider", new File(Environment.getExternalStorageDirectory().toString()+"/WhatsApp/Media/.Statuses/"+fileName));
                        shareUris.add(uri);
                        // Set inside the loop, so when no item is selected the intent carries no
                        // stream extra at all.
                        sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,shareUris);
                        data = data + "\n" + fileName;
                    }
                    Log.d("absentees",shareUris.toString());
                }
                // The chooser opens whether or not any item was selected.
                startActivity(Intent.createChooser(sharingIntent,"Share via"));
                // An empty string here means no item was selected; the fallback text only goes to
                // the log.
                if (data.isEmpty()) {
                    data = "All students are present";
                }
                Log.d("Absent Students", data + "\n");

            }
        });

        return v;
    }

    /**
     * Resets the counter, hides the bar and installs an empty adapter first, so a missing folder
     * leaves an empty grid with infoText untouched. Each file name becomes a Model, and only names
     * ending in "jpg" are kept in list_news1.
     */
    public void GetFiles(){
        list_news1.clear();
        counter = 0;
        bottomBar.setVisibility(View.GONE);
        adapter1 = new CardAdapter(list_news1, multiselect_list, getActivity());
        recyclerView1.setAdapter(adapter1);
        File f = new File(Environment.getExternalStorageDirectory().toString()+"/WhatsApp/Media/.Statuses");
        Log.d("makagini",Environment.getExternalStorageDirectory()+"/WhatsApp/Media/.Statuses");
        if (f.exists()) {
            File[] files = f.listFiles();
            if (files != null) {
                // Zero or one entry needs no ordering.
                if (files.length > 1) {
                    // newest first
                    Arrays.sort(files, new Comparator<File>() {
                        @Override
                        public int compare(File o1, File o2) {

                            // Explicit branches give newest first for any long timestamps; for
                            // example, 2000 versus 1000 returns -1, putting the 2000 file first.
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
            }
            // listFiles returns null on an I/O error, so the loop guards against it too.
            for (int i = 0; files != null && i < files.length; ++i) {
                Model product_details = new Model(null);
                product_details.setProduct_name(files[i].getName());

                // Matches the suffix without a dot, so "a.jpg" passes but "a.jpeg" does not.
                if (files[i].getName().endsWith("jpg")){
                    list_news1.add(product_details);
                }
            }
            adapter1 = new CardAdapter(list_news1, multiselect_list, getActivity());
            // Hidden whenever the folder exists, even if no jpg was found in it.
            infoText.setVisibility(View.GONE);
            recyclerView1.setAdapter(adapter1);
        }
    }
    /**
     * Copies each selected file into the Pictures folder and has it indexed. The selections stay
     * set afterwards.
     */
    public void save(){
        String sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();
                final List<Model> items = ((CardAdapter) adapter1).getItems();
                for (int i = 0; i < items.size(); i++) {
                    Model item = items.get(i);
                    if (item.isSelected()) {
                        String fileName = item.getProduct_name();

                        File sourceLocation = new File(sdCard + "/WhatsApp/Media/.Statuses/"+fileName);
                        // There is no separator after "Status", so "a.jpg" becomes
                        // Pictures/Statusa.jpg.
                        File targetLocation = new File(sdCard + "/Pictures/Status"+fileName);
                        try {
                            // Commons IO creates missing parent folders and overwrites an existing
                            // target file.
                            FileUtils.copyFile(sourceLocation, targetLocation);
                            // Shown once per copied file.
                            Toast.makeText(getActivity(), "saved succesfully in Pictures", Toast.LENGTH_LONG).show();
// Tell the media scanner about the new file so that it is
// immediately available to the user.

                            MediaScannerConnection.scanFile(getActivity(),
                                    new String[] { targetLocation.toString() }, null,
                                    new MediaScannerConnection.OnScanCompletedListener() {
                                        @Override
                                        public void onScanCompleted(String path, Uri uri) {
                                            Log.i("ExternalStorage", "Scanned " + path + ":");
                                            Log.i("ExternalStorage", "-> uri=" + uri);
                                        }
                                    });

                        } catch (IOException e) {
                            // A failed copy only shows a toast, and the loop goes on with the next
                            // selected file.
                            Toast.makeText(getContext(), "message" + e.getMessage(), Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }

                    }
                }


    }

    /**
     * Empties the hidden .status_grabber folder, then writes the bitmap there as a JPEG at quality
     * 90 under a random name. It returns a Uri parsed from the plain file path, which carries no
     * scheme. On a write failure the stack trace is printed and the same Uri is still returned.
     */
    private Uri SaveImage(Bitmap finalBitmap) {

        String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root + "/.status_grabber");
        myDir.mkdirs();

        if ( myDir.isDirectory()){

            File[] c = myDir.listFiles();
            // Only deletes entries directly inside the folder; delete fails on a subfolder that is
            // not empty.
            for (File ch:c){
                ch.delete();
            }
        }


        Random generator = new Random();
        // nextInt(10000) yields 0 to 9999, so names run from Image-0.jpg to Image-9999.jpg.
        int n = generator.nextInt(10000);
        String fname = "Image-"+ n +".jpg";
        File file = new File (myDir, fname);
        if (file.exists ()) file.delete ();
        try {
            FileOutputStream out = new FileOutputStream(file);
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return  Uri.parse(myDir+ "/"+fname);
    }



    /**
     * Draws src onto a new bitmap of the same size and config, then places the watermark drawable,
     * scaled to 200x50, 10 pixels in from the bottom-right corner. For a 1080x1920 image, the
     * watermark's top-left lands at (870, 1860).
     */
    public Bitmap mark(Bitmap src ) {
        int w = src.getWidth();
        int h = src.getHeight();
        Bitmap result = Bitmap.createBitmap(w, h, src.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(src, 0, 0, null);

        Bitmap mm = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getContext().getResources(),R.drawable.watermark),200,50, true);

        canvas.drawBitmap(mm, canvas.getWidth()-mm.getWidth()-10, canvas.getHeight()-mm.getHeight()-10, null);

        return result;
    }

    /**
     * Inner class, so its checkbox listener reads and writes the fragment's counter, bottomBar and
     * countText. It keeps the list reference it is given, so the selection flags it sets are the
     * ones save and share read through getItems.
     */
    public class CardAdapter extends RecyclerView.Adapter<CardAdapter.ViewHolder>{
        String id;
        Intent intent;
        /**
         * Overwritten on every bind, so it only holds the most recently bound item.
         */
        public Model product_details;
          String helper="";
        Model selected;
        public List<Model>  selected_usersList = new ArrayList<Model>();
        public  List<Model> model =new ArrayList<Model>();



        private Context context;
        public CardAdapter(List<Model> product, List<Model> selected, Context context){

            this.model = product;
            this.selected_usersList = selected;
            this.context=context;


        }


        /**
         * Returns the backing list itself, not a copy.
         */
        public List<Model>getItems(){

            return model;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.model_item, parent, false);

            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            product_details = model.get(position);
            // Decodes the full file on the main thread at every bind. BitmapFactory returns null
            // for an unreadable file, which leaves the image view empty.
            Bitmap bmp = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().toString()+"/WhatsApp/Media/.Statuses/"+product_details.getProduct_name());
            holder.image.setImageBitmap(bmp);
            helper=product_details.getProduct_name();
            holder.title.setText(helper);
            // Views are recycled, so the checkbox and overlay are restored from the Model on each
            // bind.
            holder.cb.setChecked(model.get(position).isSelected());
            holder.view.setVisibility(model.get(position).isSelected() ? View.VISIBLE : View.INVISIBLE);
            // The tag carries the Model so the listener updates the item this view was bound to.
            holder.cb.setTag(model.get(position));
            holder.cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CheckBox cb = (CheckBox) view;
                    if (cb.isChecked()){
                        counter++;
                        holder.view.setVisibility(View.VISIBLE);
                    }else{
                        counter--;
                        // The hide is undone below if counter is still positive. For example,
                        // unchecking one of two checked items leaves counter at 1, so the bar
                        // shows again with "1".
                        bottomBar.setVisibility(View.GONE);
                        holder.view.setVisibility(View.INVISIBLE);

                    }

                    if (counter>0){
                        bottomBar.setVisibility(View.VISIBLE);
                        countText.setText(String.valueOf(counter) );
                    }
                    if (counter<=0){
                        bottomBar.setVisibility(View.GONE);
                    }
                    Model item = (Model) cb.getTag();
                    // Marks the Model so later rebinds, save and share all see the choice.
                    item.setSelected(cb.isChecked());
                    model.get(position).setSelected(cb.isChecked());
                }
            });

        }

        @Override
        public int getItemCount() {
            return model.size();
        }

        /**
         * A click anywhere on the row opens the image viewer, while the checkbox keeps its own
         * listener set in onBindViewHolder.
         */
        class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

            public ImageView image;
            public TextView title;
            public LinearLayout view;
            public CheckBox cb;
            public ViewHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.imageView);

                title=itemView.findViewById(R.id.textView4);
                view = itemView.findViewById(R.id.viewn);
                cb=itemView.findViewById(R.id.checkBox2);

                itemView.setOnClickListener(this);



            }



    @Override
    public void onClick(View view) {

        Intent intent = new Intent(context, ImageViewActivity.class);
        // The title holds the file name set during binding, and it is passed as the "image" extra.
        intent.putExtra("image",title.getText().toString());
        context.startActivity(intent);
    }
        }


    }

}
