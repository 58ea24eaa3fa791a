/*
 * Adapter click handler that shows an action menu for a recorded file and carries out the chosen
 * action. The menu depends on the item and the device model: photos (headline containing JPG) get
 * download and delete, EMGREC files get no delete, and on DEVICE_820 and DEVICE_730I play is left
 * out. Download is handed to the OnDownloadListener set through setData, and play opens a video
 * activity with the item name as url. Delete asks for confirmation in DeleteDialog, then has the
 * camera remove the file on a worker thread, drops the item from the list and reloads the file
 * list cache.
 */
package com.philips.GoSure.home.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ntk.nvtkit.NVTKitModel;
import com.ntk.util.Util;
import com.philips.GoSure.DeviceConfig;
import com.philips.GoSure.DeviceConfig.DeviceModel;
import com.philips.GoSure.FileListCache;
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
 * 处理列表点击事件
 */
public class ItemActionMenu extends BasePhotoAdapter {

    /**
     * Held weakly so the menu does not keep the download listener alive; once it is collected,
     * download taps only close the menu.
     */
    private WeakReference<OnDownloadListener> listener;
    private Context context;
    /**
     * Replaced by the list of the newest menu each time an item is clicked.
     */
    private ListView listView;

    public ItemActionMenu(Context pContext) {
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
                CharSequence[] menuItems;
                // Menu order matters: the click handler below maps positions 0 to download, 1 to
                // play and 2 to delete, so every menu lists its entries in that order and the
                // shorter model menus are remapped there.
                if (Util.isContainExactWord(item.getHeadline(), "JPG")) {
                    menuItems = new CharSequence[]{download, delete};
                } else if (Util.isContainExactWord(item.getName(), "EMGREC")) {
                    if (DeviceModel.DEVICE_820 == DeviceConfig.getInstance().getDeviceModel() ||
                            DeviceModel.DEVICE_730I == DeviceConfig.getInstance().getDeviceModel()) {
                        menuItems = new CharSequence[]{download};
                    } else {
                        menuItems = new CharSequence[]{download, play};
                    }
                } else {
                    if (DeviceModel.DEVICE_820 == DeviceConfig.getInstance().getDeviceModel() ||
                            DeviceModel.DEVICE_730I == DeviceConfig.getInstance().getDeviceModel()) {
                        menuItems = new CharSequence[]{download, delete};
                    } else {
                        menuItems = new CharSequence[]{download, play, delete};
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
                        // On DEVICE_820 and DEVICE_730I a normal video menu is {download, delete},
                        // so a tap on position 1 is moved to 2 to reach delete instead of play.
                        // For EMGREC files on these models the menu holds only download, so
                        // position 1 never occurs.
                        if ((DeviceModel.DEVICE_820 == DeviceConfig.getInstance().getDeviceModel() ||
                                DeviceModel.DEVICE_730I == DeviceConfig.getInstance().getDeviceModel())
                                && pos == 1) {
                            pos = 2;
                        }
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
                                // For photos, position 1 is delete, so the JPG check skips the
                                // player and the switch falls through into case 2.
                                if (!Util.isContainExactWord(item.getHeadline(), "JPG")) {
                                    Intent intent;
                                    // Names containing ADR920 open the VR player and all others
                                    // open VideoPlayActivity; either one gets the item name under
                                    // the "url" key.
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
                                // 图片菜单的第二项是删除，继续执行删除
                            case 2: {

                                DeleteListener deleteListener = new DeleteListener() {

                                    @Override
                                    public void onConfirm() {
                                        // The camera request runs on a plain thread. The adapter
                                        // changes are posted back to the UI thread, because an
                                        // adapter must be changed on the main thread.
                                        new Thread(new Runnable() {

                                            @Override
                                            public void run() {
                                                setLoading(true);
                                                String urlName = null;
                                                try {
                                                    // The file path is percent-encoded as ISO-8859-1
                                                    // before it is sent, so a backslash becomes %5C and
                                                    // a space becomes +. If encoding throws, urlName
                                                    // stays null and is still passed on.
                                                    urlName = URLEncoder.encode(item.getFpath().toString(), "ISO-8859-1");
                                                } catch (UnsupportedEncodingException e) {
                                                    e.printStackTrace();
                                                }
                                                String res = NVTKitModel.delFileFromUrl(urlName);
                                                // A null reply leaves the list unchanged; any
                                                // non-null reply is logged and handled as a
                                                // successful delete.
                                                if (null != res) {
                                                    Log.e("ghb_delete", res);
                                                    // Waits 300 ms after the delete before updating the
                                                    // list and reloading the cache.
                                                    try {
                                                        Thread.sleep(300);
                                                    } catch (InterruptedException e) {
                                                        e.printStackTrace();
                                                    }
                                                    if (context instanceof Activity) {
                                                        ((Activity) context)
                                                                .runOnUiThread(new Runnable() {

                                                                    @Override
                                                                    public void run() {
                                                                        removeItem(item);
                                                                        notifyDataSetChanged();
                                                                    }
                                                                });
                                                        // The cache reload runs only when context is an
                                                        // Activity, in the same branch that removes the row.
                                                        FileListCache.loadFileList(false);
                                                    }
                                                }
                                                // Runs on every path, including a null reply, to
                                                // close the loading indicator set at the start.
                                                setLoading(false);
                                            }
                                        }).start();
                                    }
                                };
                                DeleteDialog dialog = new DeleteDialog(context,
                                        deleteListener);
                                dialog.show();
                                // The menu closes at once; the delete itself starts only when the
                                // user confirms in DeleteDialog.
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
     *
     * @param pListener 下载监听器
     */
    public void setData(OnDownloadListener pListener) {
        // Each call replaces the previous listener; only a weak reference is kept.
        listener = new WeakReference<OnDownloadListener>(pListener);
    }

    /**
     * 监听下载事件监听器
     */
    public interface OnDownloadListener {
        /**
         * 当下载时的回调
         *
         * @param pRecordItem 需要下载的项
         */
        void onDownload(RecordItem pRecordItem);
    }
}
