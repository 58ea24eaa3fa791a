/*
 * Adapter for the gallery of recordings saved on the phone. It reuses BasePhotoAdapter's row
 * layout and gives each row a tap handler that opens a small menu for the tapped record. The menu
 * plays or views the file, deletes it after confirmation, and, for records whose note matches
 * "ADR_920", offers an export through the ExportManager from ExportManagerHolder. Files are found
 * by joining the record's note to Util's local photo or movie folder. A headline matching "JPG"
 * decides which folder and which screen apply.
 */
package com.philips.GoSure.home.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.melsatra.insta360.export.services.ExportManager;
import com.melsatra.insta360.export.services.OnExportListener;
import com.melsatra.insta360.export.services.Request;
import com.ntk.util.Util;
import com.philips.GoSure.ExportManagerHolder;
import com.philips.GoSure.R;
import com.philips.GoSure.home.activity.GalleryActivity;
import com.philips.GoSure.home.activity.VideoPlayActivity;
import com.philips.GoSure.home.activity.VideoPlayActivityVR;
import com.philips.GoSure.home.list.ListItem;
import com.philips.GoSure.home.view.DeleteDialog;
import com.philips.GoSure.home.view.loading.LoadingDialog;
import com.philips.GoSure.image.cache.RecordItem;

import java.io.File;

import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.vector.Vector3;

public class GalleryAdapter extends BasePhotoAdapter {
    /**
     * Kept alongside the base class's copy because the base field is private; the menu and export
     * code use it, including as an Activity.
     */
    private Context context;

    public GalleryAdapter(Context context) {
        super(context);
        this.context = context;
    }
    /**
     * Type 102 treats the record as a video from the movie folder, with a 20000000 bitrate. Any
     * other type, which is 100 from the menu, reads a photo from the photo folder. Both write to
     * the export folder under the same note name, at height 1440 on opaque black, with a 180
     * degree turn about the Y axis applied after rendering. The loading dialog opens first and is
     * closed by cancel, completion or error; progress is ignored.
     */
    private void exportMedia(RecordItem record,int type) {
        LoadingDialog.showLoading((Activity) context, context.getResources().getString(R.string.string_export_video_dialog), false);
        String exportPath = Util.local_exoport_movie_path + "/" + record.getNote();
        ExportManager exportManager = ExportManagerHolder.getInstance(context);
        Request request = new Request(type);
        request.setOutput(exportPath);

        if (type == 102) {
            String input = Util.local_movie_path + "/" + record.getNote();
            request.setInput(input);
            request.setBitrate(20000000);
        } else {
            String input = Util.local_photo_path + "/" + record.getNote();
            request.setInput(input);
        }
        request.setHeight(1440);
        request.setColor(0xFF000000);
        Matrix4 matrix4 = new Matrix4();
        matrix4.rotate(Vector3.Axis.Y, 180.0);
        request.setPostMatrix(matrix4);
        // Set before enqueue so that this request's callbacks close the dialog opened above. Each
        // export installs its own listener.
        exportManager.setOnExportListener(new OnExportListener() {
            @Override
            public void onCancel(String outputPath) {
                LoadingDialog.dismissLoading();
            }

            @Override
            public void onComplete(String outputPath) {
                LoadingDialog.dismissLoading();
            }

            @Override
            public void onError(String outputPath, int error) {
                Log.i("Export", "onError:" + error);
                LoadingDialog.dismissLoading();
            }

            @Override
            public void onProgress(String outputPath, int progress) {

            }
        });
        exportManager.enqueue(request);
    }

    @Override
    protected AdapterItem.ItemClickListener createClickListener() {

        // setData builds one per row, so each row holds its own instance, but all of them act on
        // this adapter.
        class MyClickListener implements AdapterItem.ItemClickListener {
            @Override
            public void onItemClick(ListItem mediaItem) {

                // The tapped cell's record. Photo versus video is read from its headline, and the
                // VR variants from its note and name.
                RecordItem record = mediaItem.getEntry();
                String s1 = context.getResources().getString(R.string.string_play);
                String s2 = context.getResources().getString(R.string.string_delete);
                String s3 ="";
                if (Util.isContainExactWord(record.getHeadline(), "JPG")) {
                    s3 = context.getResources().getString(R.string.string_export_img);
                }else{
                    s3 = context.getResources().getString(R.string.string_export_img);
                }
                // Only ADR_920 records get the third entry, export. Any other record's menu has
                // only play and delete, so position 2 cannot be chosen.
                final CharSequence[] strings;
                if (Util.isContainExactWord(record.getNote(),"ADR_920")){
                    strings =new CharSequence[]{s1, s2,s3};
                }else{
                    strings =new CharSequence[]{s1, s2};
                }
                ArrayAdapter<CharSequence> arrayAdapter = new ArrayAdapter<>(context, R.layout.simple_spinner_item, R.id.item1, strings);
                View view = View.inflate(context, R.layout.customer_dialog, null);
                listView = (ListView) view.findViewById(R.id.ls_dialog);
                listView.setAdapter(arrayAdapter);
                // No title is set, so the dialog shows only the inflated list of actions.
                final AlertDialog dialog = new AlertDialog.Builder(context,R.style.myCorDialog)
                        .setView(view)
                        .setTitle((CharSequence) null)
                        .create();
                listView.requestFocus();
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        switch (position) {
                            case 0:
                                // A photo opens in VideoPlayActivityVR when the name matches
                                // "ADR920" or the note matches "ADR_920", and in GalleryActivity
                                // otherwise. The extras carry the note as name, the full photo
                                // path as url, position 0 and jpg=true.
                                if (Util.isContainExactWord(record.getHeadline(), "JPG") || Util.isContainExactWord(record.getHeadline(), "jpg")) {
                                    Intent intent;
                                    if(Util.isContainExactWord(record.getName(),"ADR920")||Util.isContainExactWord(record.getNote(),"ADR_920")){
                                        intent =  new Intent(context, VideoPlayActivityVR.class);
                                    }else{
                                        intent = new Intent(context, GalleryActivity.class);
                                    }
                                    Bundle mBundle = new Bundle();
                                    mBundle.putString("name", record.getNote());
                                    mBundle.putString("url", Util.local_photo_path + "/" + record.getNote());
                                    mBundle.putInt("position", 0);
                                    mBundle.putBoolean("jpg", true);
                                    intent.putExtras(mBundle);
                                    context.startActivity(intent);
                                } else {
                                    Intent intent;
                                    // A video uses only its note to choose the VR player. The
                                    // extras give the full movie path and local=true.
                                    if(Util.isContainExactWord(record.getNote(),"ADR_920")){
                                        intent = new Intent(context, VideoPlayActivityVR.class);
                                    }else{
                                        intent = new Intent(context, VideoPlayActivity.class);
                                    }

                                    Bundle mBundle = new Bundle();
                                    mBundle.putString("url", Util.local_movie_path + "/" + record.getNote());
                                    mBundle.putBoolean("local", true);
                                    intent.putExtras(mBundle);
                                    context.startActivity(intent);
                                }
                                break;
                            case 1:
                               // Runs only after the user confirms. The record leaves the list
                               // only when its file existed, so a file that is already gone leaves
                               // its entry shown. removeItem rebuilds the rows and
                               // notifyDataSetChanged redraws them.
                               DeleteDialog.DeleteListener listener = new  DeleteDialog.DeleteListener(){

                                   @Override
                                   public void onConfirm() {
                                       if (Util.isContainExactWord(record.getHeadline(), "JPG") || Util.isContainExactWord(record.getHeadline(), "jpg")) {
                                           File photofile = new File(Util.local_photo_path + "/" + record.getNote());
                                           if (photofile.exists()) {
                                               photofile.delete();
                                               removeItem(record);
                                               GalleryAdapter.this.notifyDataSetChanged();
                                           }
                                       } else {
                                           File videofile = new File(Util.local_movie_path + "/" + record.getNote());
                                           if (videofile.exists()) {
                                               videofile.delete();
                                               removeItem(record);
                                               GalleryAdapter.this.notifyDataSetChanged();
                                           }
                                       }
                                   }
                               };
                                DeleteDialog dlg = new DeleteDialog(context, listener);
                                dlg.show();
                                break;
                            case 2:
                                // The headline is upper-cased here, so "jpg" and "JPG" both export
                                // as a photo (100), and anything else exports as a video (102).
                                if(Util.isContainExactWord(record.getHeadline().toUpperCase(),"JPG")){
                                    exportMedia(record, 100);
                                }else{
                                    exportMedia(record, 102);
                                }
                                break;
                        }
                        // Closes the menu for every choice; delete and export carry on in their
                        // own dialogs.
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }

        return new MyClickListener();

    }


    private ListView listView;

}
