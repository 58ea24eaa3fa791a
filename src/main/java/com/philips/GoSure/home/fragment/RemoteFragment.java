/*
 * Lists media stored on the connected camera and lets the user download a selection to the phone
 * or delete it on the camera. scanItems takes the camera's file list from FileListCache, filters
 * it by extension and by the device model's folders, and turns each camera path into an http URL
 * at the device IP; onLoaded shows the result through an ItemActionMenu adapter. onSelected hands
 * the selected URLs to a BatchPresenter for copying, and its ViewListener callbacks toast and
 * toggle the loading dialog. refresh deletes the selected files through NVTKitModel on a
 * background thread, then invalidates the cache and reloads on the UI thread.
 */
package com.philips.GoSure.home.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.ntk.nvtkit.NVTKitModel;
import com.ntk.util.FileItem;
import com.ntk.util.ParseResult;
import com.ntk.util.Util;
import com.philips.GoSure.DeviceConfig;
import com.philips.GoSure.DeviceConfig.DeviceModel;
import com.philips.GoSure.FileListCache;
import com.philips.GoSure.R;
import com.philips.GoSure.common.support.FileUtils;
import com.philips.GoSure.helper.DebugLog;
import com.philips.GoSure.home.adapter.ItemActionMenu;
import com.philips.GoSure.home.fragment.download.MediaListFragment;
import com.philips.GoSure.home.dialog.DownloadProgressDialog;
import com.philips.GoSure.home.callback.UiCallbacks.ViewListener;
import com.philips.GoSure.home.presenter.BatchPresenter;
import com.philips.GoSure.home.list.GroupedList;
import com.philips.GoSure.home.view.DeleteDialog;
import com.philips.GoSure.home.view.loading.LoadingDialog;
import com.philips.GoSure.image.cache.RecordItem;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class RemoteFragment extends MediaListFragment implements ItemActionMenu.OnDownloadListener, ViewListener {
    private ListView listView;
    private ItemActionMenu adapter;
    /**
     * Created with this fragment as its ViewListener, so copy progress and results arrive in
     * onToggled, onShow, onDismiss and onCancel.
     */
    private BatchPresenter fileManager = new BatchPresenter(this);
    private DeleteDialog dialog;
    /**
     * Cleared when the view is created and rebuilt from the selected item names, which are URLs,
     * on each onSelected.
     */
    private List<String> selectedUrls;
    /**
     * Replaced on each delete confirmation with a copy of the selection; the delete thread
     * iterates this field.
     */
    private Vector<RecordItem> items2 = new Vector<>();
    /**
     * Filled by the delete thread with the items whose delete call returned a non-null result.
     */
    private Vector<RecordItem> downloadedItems = new Vector<>();
    private DownloadTask loadTask2;
    private DownloadProgressDialog popup = null;
    /**
     * The download folder, created in onSelected if it does not exist yet.
     */
    private File downloadDir;


    public RemoteFragment() {
        super();
        DebugLog.error("jdoe", "RemoteFragment constructor" + this);
    }

    private void refreshList() {
        setEditMode(false, false);
        selectedUrls = new ArrayList<>();
    }


    @Override
    public void onShow() {
        // Called after a copy succeeds.
        showToast("数据下载成功！");
    }


    @Override
    public void onDownload(RecordItem item) {
        super.onDownload(item);
    }

    public void showToast(String msg) {
        Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Only true opens the loading dialog; onCancel closes it.
     */
    @Override
    public void onToggled(boolean progress) {
        if (progress) {
            LoadingDialog.showLoading(getActivity(), "正在加载...", false);
        }

    }

    @Override
    public void setEditMode(boolean value, boolean fromUser) {
        super.setEditMode(value, fromUser);
    }

    @Override
    public void refresh() {

        // Unlike the local list, the dialog opens even with nothing selected; confirming then does
        // nothing.
        dialog = new DeleteDialog(getContext(), new DeleteDialog.DeleteListener() {
            @Override
            public void onConfirm() {
                items2 = new Vector<>();
                // The selection is null while no adapter exists, that is, before the first load.
                ArrayList<RecordItem> selectedPaths = adapter == null ? null : adapter.getSelection();
                if (selectedPaths != null && selectedPaths.size() > 0) {
                    for (RecordItem item : selectedPaths) {
                        items2.add(item);
                    }

                    // The camera is reached over the network, so deletion runs off the UI thread.
                    Thread th2 = new Thread(new Runnable() {
                        public void run() {
                            if (items2 != null) {
                                downloadedItems = new Vector<>();
                                for (RecordItem item : items2) {
                                    String strFPath = null;
                                    try {
                                        // ISO-8859-1 is a charset every Java runtime supports;
                                        // encoding turns the colon and backslashes into escapes,
                                        // so "A:\X" becomes "A%3A%5CX".
                                        strFPath = URLEncoder.encode(item.getFpath().toString(), "ISO-8859-1");
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                    // A non-null result counts as a successful delete.
                                    String delResult = NVTKitModel.delFileFromUrl(strFPath);
                                    if (delResult != null) {
                                        downloadedItems.add(item);
                                    }
                                }
                                Activity activity = getActivity();
                                // If the fragment was detached during the deletes there is no
                                // activity, and the reload is skipped.
                                if (activity == null) {
                                    return;
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // the camera's list again, without the deleted files
                                        reset();
                                        // reset invalidates the file list cache first, so this
                                        // reload does not start from the list held before the
                                        // delete.
                                        restartLoader();
                                    }
                                });
                            }

                        }
                    });
                    th2.start();
                }
            }
        });
        dialog.show();


    }


    @Override
    public void onDataChanged(boolean animate) {
        // In edit mode a tap picks items for the load and delete buttons.
        if (adapter != null) {
            adapter.setSelection(animate ? new ArrayList<RecordItem>() : null);
        }
    }


    /**
     * Load list of files from remote url
     */
    @Override
    protected ArrayList<RecordItem> scanItems(boolean forPhoto) {
        // A null result, or one without a file list, yields an empty list.
        ParseResult pr = FileListCache.loadFileList(true);
        ArrayList<RecordItem> currentItems = new ArrayList<>();
        if (pr == null || pr.getFileItemList() == null) {
            return currentItems;
        }
        int k = pr.getFileItemList().size();
        for (int i = 0; i < k; i++) {
            // Photo mode keeps only entries whose NAME contains "jpg" or "JPG" as judged by Util. It
            // applies no folder filter by device model.
            if (forPhoto) {
                // A record is made for every entry but added only when the name matches.
                RecordItem record = new RecordItem();
                if (Util.isContainExactWord(((FileItem) pr.getFileItemList().get(i))
                        .NAME, "jpg")
                        || Util.isContainExactWord(((FileItem) pr.getFileItemList().get(i))
                        .NAME, "JPG")) {
                    record.setName(((FileItem) pr.getFileItemList().get(i)).FPATH
                            .replace("A:", "http://" + Util.getDeciceIP())
                            .replace("\\", "/"));
                    record.setHeadline(((FileItem) pr.getFileItemList().get(i)).NAME);
                    record.setFpath(((FileItem) pr.getFileItemList().get(i)).FPATH);
                    record.setTime(((FileItem) pr.getFileItemList().get(i)).TIME);
                    DebugLog.info("RemoteFragment", "in photot item url:" + record.getName());
                    currentItems.add(record);
                }
            } else {
                // Video mode judges the full path by its extension, ignoring case; JPG entries are
                // kept here as photos, not dropped.
                String fpath = ((FileItem) pr.getFileItemList().get(i))
                        .FPATH;
                boolean isMovie = false;
                try {
                    String pNameUp = fpath.toUpperCase();
                    if (pNameUp.endsWith(".MP4") || pNameUp.endsWith(".MOV")) {
                        isMovie = true;
                    } else if (pNameUp.endsWith(".JPG")) {
                        isMovie = false;
                    } else {
                        // Any other extension, or an exception such as one from a null path, skips
                        // the entry.
                        continue;
                    }
                } catch (Exception ee) {
                    continue;
                }

                // keep only movie or photo files from the folders of the connected device model
                DeviceModel dm = DeviceConfig.getInstance().getDeviceModel();
                // For the 730i, movies must sit under NORMAL or EMGREC and photos under PHOTO; the
                // prefixes are case-sensitive.
                if (dm == DeviceModel.DEVICE_730I) {
                    try {
                        if (isMovie) {
                            if (!fpath.startsWith("A:\\ADR730i\\NORMAL\\")
                                    && !fpath
                                    .startsWith("A:\\ADR730i\\EMGREC\\")) {
                                continue;
                            }
                        } else {
                            if (!fpath.startsWith("A:\\ADR730i\\PHOTO\\")) {
                                continue;
                            }
                        }

                    } catch (Exception ee) {
                        // ignore
                        continue;
                    }
                } else if (dm == DeviceModel.DEVICE_820) {
                    // The 820 uses the same folder rules with its own root folder.
                    try {
                        if (isMovie) {
                            if (!fpath.startsWith("A:\\ADR820\\NORMAL\\")
                                    && !fpath
                                    .startsWith("A:\\ADR820\\EMGREC\\")) {
                                continue;
                            }
                        } else {
                            if (!fpath.startsWith("A:\\ADR820\\PHOTO\\")) {
                                continue;
                            }
                        }
                    } catch (Exception ee) {
                        // ignore
                        continue;
                    }
                } else if (dm == DeviceModel.DEVICE_920) {
                    // The 920 only needs "ADR920" somewhere in the path, with no split by type or
                    // folder. Any other model gets no folder filter.
                    try {
                        if (!fpath.contains("ADR920")) {
                            continue;
                        }
                    } catch (Exception ee) {
                        // ignore
                        continue;
                    }
                }

                RecordItem record;
                record = new RecordItem();
                // Same path-to-URL rewrite as the photo branch, so the name can be used to
                // download the file.
                record.setName(fpath.replace("A:",
                        "http://" + Util.getDeciceIP()).replace("\\",
                        "/"));
                record.setHeadline(((FileItem) pr.getFileItemList().get(i)).NAME);
                record.setFpath(((FileItem) pr.getFileItemList().get(i)).FPATH);
                record.setTime(((FileItem) pr.getFileItemList().get(i)).TIME);
                currentItems.add(record);
            }
        }

        return currentItems;

    }


    @Override
    public void onCancel() {
        // Closes the dialog that onToggled opened.
        LoadingDialog.dismissLoading();
    }


    @Override
    public void onSelected() {
        // mkdir creates only the last folder in the path.
        downloadDir = new File(FileUtils.VIDEO_DIR);
        if (!downloadDir.exists()) {
            downloadDir.mkdir();
        }
        selectedUrls = new ArrayList<>();
        if (adapter != null && adapter.getSelection() != null) {
            for (RecordItem item : adapter.getSelection()) {
                // The names are the device URLs built by scanItems, and they are what copyVideos
                // receives.
                selectedUrls.add(item.getName());
            }
        }
        Log.e("RemoteFragment",selectedUrls.toString());
        // selectedUrls was just assigned, so only the size decides between copying and the
        // "nothing selected" toast.
        if(selectedUrls!=null && selectedUrls.size()>0) {
            fileManager.copyVideos(selectedUrls, true);
        }else{
            showToast("您未选择所要下载文件");
        }
    }

    @Override
    protected void onLoaded() {
        // The three-argument grouping is used here, while the emergency list uses the two-argument
        // form.
        GroupedList groupedList = new GroupedList(getItems(), true, true);
        if (adapter == null) {
            // The first load gives the adapter this fragment, which implements its
            // OnDownloadListener, before the data; later loads only replace the data.
            adapter = new ItemActionMenu(getActivity());
            adapter.setData(this);
            adapter.setData(groupedList);
            listView.setAdapter(adapter);
        } else {
            adapter.setData(groupedList);
            adapter.notifyDataSetChanged();
        }
        // An empty list leaves the edit mode unchanged.
        if (getItems().size() > 0) {
            setEditMode(true, false);
        }
    }

    @Override
    public void onDismiss() {
        // Shown when a copy fails.
        showToast("远程数据下载失败！");
    }


    @Override
    public void reset() {
        // Invalidating the cache lets the next scanItems call fetch the list again instead of
        // reusing the stored one.
        FileListCache.invalidate();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // As in the local list, the view from super is discarded in favour of this fragment's
        // layout.
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_remote, container, false);
        listView = (ListView) view.findViewById(R.id.lv_remote_list);
        // Also clears selectedUrls, so each new view starts with no pending download.
        refreshList();
        return view;
    }


    /**
     * Cancels the task only while it reports that it is downloading, then closes the progress
     * popup if it is showing; both fields are null-checked first.
     */
    private View.OnClickListener cancelListener2 = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (null != loadTask2 && loadTask2.isDownloading()) {
                loadTask2.cancel(true);
            }
            if (null != popup && popup.isShowing()) {
                popup.dismiss();
            }
        }

    };


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The lifecycle overrides that follow only call through to the base class.
        Log.d("RemoteFragment", "onDestroyView");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
