/*
 * Lighter version of the record action menu in which no menu lists delete. Photos, and every file
 * on DEVICE_820 or DEVICE_730I, offer only download; other videos offer download and play.
 * Download goes to the OnDownloadListener set through setData. Play opens the VR player for names
 * containing ADR920 and VideoPlayActivity otherwise, passing the item name as url. The click
 * switch also carries a delete path, reached through case 2 or a fall-through from case 1, that
 * asks NVTKitModel to remove the file and drops the item from the list on the UI thread.
 */
package com.philips.GoSure.home.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ntk.nvtkit.NVTKitModel;
import com.ntk.util.Util;
import com.philips.GoSure.DeviceConfig;
import com.philips.GoSure.DeviceConfig.DeviceModel;
import com.philips.GoSure.R;
import com.philips.GoSure.home.activity.VideoPlayActivity;
import com.philips.GoSure.home.activity.VideoPlayActivityVR;
import com.philips.GoSure.home.list.ListItem;
import com.philips.GoSure.home.view.DeleteDialog;
import com.philips.GoSure.home.view.DeleteDialog.DeleteListener;
import com.philips.GoSure.home.adapter.AdapterItem.ItemClickListener;
import com.philips.GoSure.image.cache.RecordItem;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

/**
 * 适配器类
 */
public class SimpleItemActionMenu extends BasePhotoAdapter {

    /**
     * Weak, so this menu does not keep the listener alive; if it has been collected, download only
     * closes the menu.
     */
    private WeakReference<OnDownloadListener> listener;
    private Context context;
    private ListView listView;

    public SimpleItemActionMenu(Context pContext) {
        super(pContext);
        this.context = pContext;
    }

    @Override
    protected ItemClickListener createClickListener() {
        return new ItemClickListener() {
            @Override
            public void onItemClick(final ListItem pListItem) {
                String download = context.getResources().getString(
                        R.string.string_download);
                String play = context.getResources().getString(
                        R.string.string_play_online);
                String delete = context.getResources().getString(
                        R.string.string_delete);
                final RecordItem item = pListItem.getEntry();
                // Positions map to actions as 0 download and 1 play, matching the switch below.
                CharSequence[] menuItems;
                if (Util.isContainExactWord(item.getHeadline(), "JPG")) {
                    menuItems = new CharSequence[]{download};
                } else {
                    if (DeviceModel.DEVICE_820 == DeviceConfig.getInstance().getDeviceModel() ||
                            DeviceModel.DEVICE_730I == DeviceConfig.getInstance().getDeviceModel()) {
                        menuItems = new CharSequence[]{download};
                    } else {
                        menuItems = new CharSequence[]{download, play};
                    }
                }
                ArrayAdapter<CharSequence> arrayAdapter = new ArrayAdapter<CharSequence>(
                        context, R.layout.simple_spinner_item, R.id.item1,
                        menuItems);
                View view = LayoutInflater.from(context).inflate(R.layout.customer_dialog, null);
                listView = (ListView) view.findViewById(R.id.ls_dialog);
                listView.setAdapter(arrayAdapter);
                final AlertDialog del = new AlertDialog.Builder(context, R.style.myCorDialog).setView(view)
                        .setTitle((CharSequence) null).create();
                listView.requestFocus();
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int pos, long id) {
                        // No position remapping is done here: on DEVICE_820 and DEVICE_730I the
                        // menu holds only download, so position 1 can only come from a video menu
                        // that lists play.
                        switch (pos) {
                            case 0:
                                if (listener != null) {
                                    OnDownloadListener downloadListener = listener.get();
                                    if (downloadListener != null) {
                                        downloadListener.onDownload(item);
                                    }
                                }
                                del.dismiss();
                                break;
                            case 1:
                                // Photos fall through to the delete case below; videos open a
                                // player and break.
                                if (!Util.isContainExactWord(item.getHeadline(), "JPG")) {
                                    Intent intent;
                                    // Names containing ADR920 use the VR player; the name itself
                                    // is passed as the "url" extra.
                                    if (Util.isContainExactWord(item.getName(), "ADR920")) {
                                        intent = new Intent(context, VideoPlayActivityVR.class);
                                    } else {
                                        intent = new Intent(context, VideoPlayActivity.class);
                                    }
                                    Bundle bundle = new Bundle();
                                    bundle.putString("url", item.getName());
                                    intent.putExtras(bundle);
                                    context.startActivity(intent);
                                    del.dismiss();
                                    break;
                                }
                                // 图片继续执行删除
                            case 2: {

                                DeleteListener deleteListener = new DeleteListener() {

                                    @Override
                                    public void onConfirm() {
                                        // The delete request runs on its own thread, and removal
                                        // from the adapter is posted to the UI thread.
                                        new Thread(new Runnable() {

                                            @Override
                                            public void run() {
                                                String urlName = null;
                                                try {
                                                    // The path is percent-encoded as ISO-8859-1, so a
                                                    // space becomes + and a backslash %5C; an encoding
                                                    // error leaves urlName null.
                                                    urlName = URLEncoder.encode(item.getFpath().toString(), "ISO-8859-1");
                                                } catch (UnsupportedEncodingException e) {
                                                    e.printStackTrace();
                                                }
                                                String res = NVTKitModel.delFileFromUrl(urlName);
                                                // A row is removed only on a non-null reply, and
                                                // only when context is an Activity that can post to
                                                // the UI thread. This path shows no loading
                                                // indicator and does not reload the file cache.
                                                if (null != res) {
                                                    if (context instanceof Activity) {
                                                        ((Activity) context)
                                                                .runOnUiThread(new Runnable() {

                                                                    @Override
                                                                    public void run() {
                                                                        removeItem(item);
                                                                        notifyDataSetChanged();
                                                                    }
                                                                });
                                                    }
                                                }
                                            }
                                        }).start();
                                    }
                                };
                                DeleteDialog dialog = new DeleteDialog(context,
                                        deleteListener);
                                dialog.show();
                                // The menu is dismissed at once; the request starts only after the
                                // user confirms.
                                del.dismiss();
                                break;
                            }
                            default:
                                del.dismiss();
                                break;
                        }
                    }
                });
                del.show();
            }
        };
    }

    /**
     * 设置下载监听器
     */
    public void setData(OnDownloadListener pListener) {
        // Replaces any earlier listener; only a weak reference is kept.
        listener = new WeakReference<OnDownloadListener>(pListener);
    }

    /**
     * 监听下载事件监听器
     */
    public interface OnDownloadListener {

        void onDownload(RecordItem pRecordItem);
    }
}
