/*
 * Lists recorder media files kept on the phone, read from two local folders, and lets the user
 * delete a selection of them. The base list fragment calls scanItems to build the entries and
 * onLoaded to show them, grouped, in a GalleryAdapter on the ListView. The adapter's selection
 * feeds refresh, which asks for confirmation and hands the chosen absolute paths to a
 * DownloadPresenter. The presenter reports back through the DownloadCallbacks.Listener methods,
 * which show or dismiss a loading dialog, show toasts and reload the folder. onStart and onStop
 * register and unregister an export manager, but only for the 920 device model.
 */
package com.philips.GoSure.home.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.ntk.util.Util;
import com.philips.GoSure.DeviceConfig;
import com.philips.GoSure.DeviceConfig.DeviceModel;
import com.philips.GoSure.ExportManagerHolder;
import com.philips.GoSure.R;
import com.philips.GoSure.common.support.FileUtils;
import com.philips.GoSure.helper.AdrUtil;
import com.philips.GoSure.helper.DebugLog;
import com.philips.GoSure.home.adapter.GalleryAdapter;
import com.philips.GoSure.home.callback.DownloadCallbacks;
import com.philips.GoSure.home.fragment.download.MediaListFragment;
import com.philips.GoSure.home.presenter.DownloadPresenter;
import com.philips.GoSure.home.list.GroupedList;
import com.philips.GoSure.home.update.UpdateInfo;
import com.philips.GoSure.home.view.DeleteDialog;
import com.philips.GoSure.home.view.loading.LoadingDialog;
import com.philips.GoSure.image.cache.LockedRecordItem;
import com.philips.GoSure.image.cache.RecordItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalFragment extends MediaListFragment implements DownloadCallbacks.Listener {

    /**
     * Assigned in onCreateView and dereferenced without a check in onLoaded, so the view must
     * exist before the first load finishes.
     */
    ListView listView;
    /**
     * Created on the first onLoaded and reused after that; until then it is null, which is why
     * refresh and onDataChanged check it.
     */
    private GalleryAdapter localAdapter;
    /**
     * Built at field initialisation with this fragment as its listener, so the delete and load
     * results come back to the callbacks below.
     */
    private DownloadPresenter fileManager = new DownloadPresenter(this);
    private DeleteDialog deleteDialog;
    /**
     * Rebuilt on every refresh; the confirm callback reads this field when pressed, so it deletes
     * whatever the latest refresh collected.
     */
    private List<String> selectedPaths;
    private final int maxItems = 9;

    public LocalFragment() {
        super();
        DebugLog.error("jdoe", "LocalFragment constructor" + this);
    }

    /**
     * Load list of files on local file system
     */
    private ArrayList<RecordItem> scanLocalFiles(File p) {
        // Returns an empty list when p is not a directory; subfolders are not entered, so only
        // files directly inside p are listed.
        ArrayList<RecordItem> currentItems = new ArrayList<>();
        if (p.isDirectory()) {

            File[] files = p.listFiles();
            // listFiles can return null, for example on an I/O error, and the loop condition then
            // ends the scan with no items.
            for (int i = 0; files != null && i < files.length; i++) {
                if (files[i].isFile()) {
                    // temporary files are skipped
                    if (!Util.isContainExtension(files[i].getAbsolutePath(), "tmp")) {
                        // The record is created before the name checks, so a file that fails them
                        // is dropped along with its record.
                        LockedRecordItem record = new LockedRecordItem();
                        // Local entries carry no URL; the file is reached through the local path
                        // set below instead.
                        record.setName("");
                        String pName = files[i].getName();
                        String pNameUp = pName.toUpperCase();
                        try {
                            // The checks run on the upper-cased name, so they ignore case:
                            // "adr_730_a.mp4" passes both this prefix test and the extension test
                            // below.
                            if (!(pNameUp.startsWith("VRADR_920_") || pNameUp.startsWith("ADR_920_")
                                    || pNameUp.startsWith("ADR_730_")
                                    || pNameUp.startsWith("ADR_820_"))) {
                                continue;
                            }
                            if (!(pNameUp.endsWith(".MP4") || pNameUp.endsWith(".MOV")
                                    || pNameUp.endsWith(".JPG"))) {
                                continue;
                            }
                        } catch (Exception ee) {
                            // Any exception during the name checks skips just this file rather
                            // than ending the scan.
                            continue;
                        }
                        long time = files[i].lastModified();
                        record.setFileName(pName);
                        // scanItems later derives the displayed time from this headline.
                        record.setHeadline(AdrUtil.stripAdrPrefix(pName));
                        record.setLastModified(time);
                        // fpath and time start empty; scanItems fills in the time afterwards.
                        record.setFpath("");
                        record.setTime("");
                        // refresh reads this path back, after a cast, to choose what to delete.
                        record.setLocalPath(files[i].getAbsolutePath());
                        currentItems.add(record);
                    }
                }
            }
        }
        return currentItems;
    }


    /**
     * Leaves edit mode off when the view is first created; onLoaded turns it on once there are
     * items.
     */
    private void refreshList() {
        setEditMode(false, false);
    }

    @Override
    public void onFinished() {
        // Closes the dialog that onStateChanged opened.
        LoadingDialog.dismissLoading();
    }

    @Override
    public void onError(String error) {
        // Shown on any load error; the error text itself is not used.
        showToast("加载失败!");
    }

    @Override
    public void onItemsLoaded(List<UpdateInfo> selected) {
        // Turns edit mode on, then reloads so the list matches the folder.
        setEditMode(true, false);
        // the list again, without the deleted files
        restartLoader();
    }

    @Override
    public void onStateChanged(boolean isDownLoading) {
        // Only a true state opens the dialog; closing it is left to onFinished.
        if (isDownLoading) {
            LoadingDialog.showLoading(getActivity(), getContext().getResources().getString(R.string.string_loading_dialog), false);
        }

    }

    @Override
    public void onStatesChanged(boolean[] states) {
        // The states array is not examined, so the same toast appears whatever it holds, and the
        // video folder is reloaded.
        showToast("删除成功!");
        fileManager.loadVideos(FileUtils.VIDEO_DIR, true);
    }

    @Override
    public void refresh() {
        // Every selected item can be cast to LockedRecordItem because scanLocalFiles creates only
        // that type.
        selectedPaths = new ArrayList<>();
        if (localAdapter != null && localAdapter.getSelection() != null) {
            for (RecordItem item : localAdapter.getSelection()) {
                selectedPaths.add(((LockedRecordItem) item).getLocalPath());
            }
        }
        // With no adapter yet or an empty selection, a toast replaces the dialog.
        if(selectedPaths!=null && selectedPaths.size()>0) {
            deleteDialog = new DeleteDialog(getContext(), new DeleteDialog.DeleteListener() {
                @Override
                public void onConfirm() {
                    // deleteVideos takes an array, so the list is copied into one at confirm time.
                    String[] pathArrays = new String[selectedPaths.size()];
                    for (int i = 0; i < selectedPaths.size(); i++) {
                        pathArrays[i] = selectedPaths.get(i);
                    }
                    fileManager.deleteVideos(pathArrays, true);
                }
            });

            deleteDialog.show();
        }else{
            Toast.makeText(getContext(), "您未选择所要删除文件", Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void onDataChanged(boolean animate) {
        // In edit mode a tap picks files for the delete button.
        if (localAdapter != null) {
            localAdapter.setSelection(animate ? new ArrayList<RecordItem>() : null);
        }
    }

    /**
     * forPhoto is ignored: movies and photos are always scanned, movie folder first, and returned
     * in that order.
     */
    @Override
    protected ArrayList<RecordItem> scanItems(boolean forPhoto) {
        //local dir
        String localPhotoPath = Util.local_photo_path;
        String localMoviePath = Util.local_movie_path;
        // local
        File fLocalMoviePath = new File(localMoviePath);
        File fLocalPhotoPath = new File(localPhotoPath);
        ArrayList<RecordItem> additionalItems = scanLocalFiles(fLocalMoviePath);
        additionalItems.addAll(scanLocalFiles(fLocalPhotoPath));
        // add time
        if (additionalItems != null) {
            for (RecordItem item : additionalItems) {
                String time = item.getHeadline();
                // Headlines shorter than nine characters, or blank, are used as the time
                // unchanged. For "ABCDEFGHIxyz" the first nine characters "ABCDEFGHI" become
                // "ABCDEFG_HI" and then "ABCDEFG/HI"; any underscore already in those nine
                // characters also becomes a slash.
                if (!AdrUtil.isBlank(time) && time.length() >= 9) {
                    time = time.substring(0, 9);
                    time = (time.substring(0, 7) + "_" + time.substring(7, 9)).replace("_", "/");
                }
                item.setTime(time);
            }
        }
        return additionalItems;
    }

    @Override
    public void onSelected() {
    }

    @Override
    protected void onLoaded() {

        // Every load builds a fresh grouping of the current items.
        GroupedList groupedList = new GroupedList(getItems(), false);

        // The first load attaches a new adapter to the list; later loads swap its data and notify
        // it instead.
        if (localAdapter == null) {
            localAdapter = new GalleryAdapter(getActivity());

            localAdapter.setData(groupedList);
            listView.setAdapter(localAdapter);
        } else {
            localAdapter.setData(groupedList);
            localAdapter.notifyDataSetChanged();
        }
        // An empty result leaves the edit mode as it was.
        if (getItems().size() > 0) {
            setEditMode(true, false);
        }


    }

    public void showToast(String msg) {
        Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * reset, scheduleTimeout and cancelTimeout have no work to do for a local folder scan.
     */
    @Override
    public void reset() {

    }

    @Override
    protected void scheduleTimeout() {

    }

    @Override
    protected void cancelTimeout() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view returned by super is discarded; this fragment inflates and returns its own
        // layout.
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_local, container, false);
        listView = (ListView) view.findViewById(R.id.lv_local_list);
        refreshList();
        return view;
    }



    @Override
    public void onStart() {
        super.onStart();
        // Only the 920 model uses the export manager; a failed register is swallowed and the log
        // line still runs. onStop undoes this under the same check.
        DeviceModel dm = DeviceConfig.getInstance().getDeviceModel();
        if (dm == DeviceModel.DEVICE_920) {
            try {
                ExportManagerHolder.getInstance(getActivity()).register();
            } catch (Exception e) {
            }
            Log.d("localFragment", "exportManager.register");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        DeviceModel dm = DeviceConfig.getInstance().getDeviceModel();
        if (dm == DeviceModel.DEVICE_920) {
            try {
                ExportManagerHolder.getInstance(getActivity()).unregister();
            } catch (Exception e) {
            }
            Log.d("localFragment", "exportManager.unregister");
        }
    }


}
