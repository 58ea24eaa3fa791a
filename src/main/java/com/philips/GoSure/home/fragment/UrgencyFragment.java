/*
 * Lists the emergency recordings on the connected camera, with the same download and delete
 * actions as the general camera list. scanItems reads the file list directly from NVTKitModel on
 * each load, keeps MP4, MOV and JPG files, applies the device model's folder rules, and finally
 * keeps only files whose parent folder is named EMERGENCY or EMGREC. onLoaded shows the entries
 * through a SimpleItemActionMenu adapter. onSelected passes the selected URLs to a BatchPresenter
 * for copying, and refresh deletes the selection on a background thread before reloading on the UI
 * thread.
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
import com.philips.GoSure.R;
import com.philips.GoSure.common.support.FileUtils;
import com.philips.GoSure.helper.DebugLog;
import com.philips.GoSure.home.adapter.SimpleItemActionMenu;
import com.philips.GoSure.home.fragment.download.MediaListFragment;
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

public class UrgencyFragment extends MediaListFragment implements SimpleItemActionMenu.OnDownloadListener, ViewListener{

    private ListView listView;
    private SimpleItemActionMenu adapter;
    /**
     * Created with this fragment as its ViewListener, so copy results arrive in onShow, onDismiss,
     * onToggled and onCancel.
     */
    private BatchPresenter fileManager = new BatchPresenter(this);
    private DeleteDialog dialog;
    /**
     * Rebuilt from the selected items' URL names on each onSelected.
     */
    private List<String> selectedUrls;
    /**
     * Replaced with a copy of the selection on each delete confirmation; the background thread
     * iterates this field.
     */
    private Vector<RecordItem> items3 = new Vector<>();
    /**
     * Collects the items whose delete call returned a non-null result.
     */
    private Vector<RecordItem> downloadedItems = new Vector<>();
    private File downloadDir;


    public UrgencyFragment() {
        super();
        DebugLog.error("jdoe","UrgencyFragment constructor"+this);
    }

    /**
     * Starts each new view outside edit mode and with no pending download.
     */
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
        // Only passes the item on to the base class.
        super.onDownload(item);
    }

    public void showToast(String msg){
        Toast.makeText(getContext(),msg,Toast.LENGTH_LONG).show();
    }

    @Override
    public void onToggled(boolean progress) {
        // Only true opens the loading dialog; onCancel closes it.
        if (progress) {
            LoadingDialog.showLoading(getActivity(),"正在加载...", false);
        }

    }

    @Override
    public void refresh() {

        // The dialog opens even with nothing selected; confirming then does nothing.
        dialog = new DeleteDialog(getContext(), new DeleteDialog.DeleteListener() {
            @Override
            public void onConfirm() {
                items3 = new Vector<>();
                // With no adapter yet, the selection is treated as empty.
                ArrayList<RecordItem> selectedPaths = adapter == null ? null : adapter.getSelection();
                if(selectedPaths != null && selectedPaths.size()>0){
                    for(RecordItem item:selectedPaths){
                        items3.add(item);
                    }

                    // Deleting on the camera is a network call, so it runs off the UI thread.
                    Thread th2 = new Thread(new Runnable(){
                        public void run() {
                            if(items3!=null){
                                downloadedItems=new Vector<>();
                                for( RecordItem item:items3){
                                    String strFPath=null;
                                    try {
                                        // Encoding escapes the colon and backslashes of the camera
                                        // path, for example "A:\X" becomes "A%3A%5CX"; ISO-8859-1
                                        // is always available, so the catch does not normally run.
                                        strFPath = URLEncoder.encode(item.getFpath().toString(),"ISO-8859-1");
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                    String delResult = NVTKitModel.delFileFromUrl(strFPath);
                                    if(delResult!=null){
                                        downloadedItems.add(item);
                                    }
                                }
                                Activity activity = getActivity();
                                // A detached fragment has no activity, and then the list is not
                                // reloaded.
                                if (activity != null) activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // the camera's list again, without the deleted files
                                        reset();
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
        // No cache is used here, so each load asks the camera for its list; a null result or null
        // list gives an empty list.
        ParseResult pr = NVTKitModel.getFileList();
        ArrayList<RecordItem> currentItems = new ArrayList<>();
        if (pr == null || pr.getFileItemList() == null) {
            return currentItems;
        }
        int k = pr.getFileItemList().size();
        for (int i = 0; i < k; i++) {
            // keep only mp4, mov and jpg files
            String fpath = ((FileItem) pr.getFileItemList().get(i))
                    .FPATH;
            // The extension check ignores case, so ".mp4" and ".MP4" both pass.
            String pNameUp = fpath.toUpperCase();
            if (!(pNameUp.endsWith(".MP4") || pNameUp.endsWith(".MOV")||pNameUp.endsWith(".JPG"))) {
                continue;
            }

            DeviceModel dm = DeviceConfig.getInstance().getDeviceModel();
            // For the 730i only files under its EMGREC folder remain; the prefix is
            // case-sensitive.
            if (dm == DeviceModel.DEVICE_730I) {
                try {
                    if (!fpath.startsWith("A:\\ADR730i\\EMGREC\\")) {
                        continue;
                    }
                } catch (Exception ee) {
                    // ignore
                    continue;
                }
            } else if (dm == DeviceModel.DEVICE_820) {
                // The 820 keeps only files under its own EMGREC folder.
                try {
                    if (!fpath.startsWith("A:\\ADR820\\EMGREC\\")) {
                        continue;
                    }
                } catch (Exception ee) {
                    // ignore
                    continue;
                }
            } else if (dm == DeviceModel.DEVICE_920) {
                // The 920 needs "ADR920" and also "EMGREC" or "EMERGENCY" somewhere in the path.
                // Other models skip straight to the parent-folder check below.
                try {
                    if (!fpath.contains("ADR920")) {
                        continue;
                    }
                    if(!(fpath.contains("EMGREC") ||fpath.contains("EMERGENCY"))){
                        continue;
                    }
                } catch (Exception ee) {
                    // ignore
                    continue;
                }
            }

            // filter the true record -"EMERGENCY" or "EMGREC" dir
            String[] sp = fpath.split("\\\\");
            // The regex matches one backslash, and sp[sp.length - 2] is the parent folder:
            // "A:\ADR820\EMGREC\x.MP4" splits into four parts, and part 2 is "EMGREC". The path
            // needs at least one backslash for this index to be valid.
            String recordName = sp[sp.length - 2];
            // The folder name must match exactly, in upper case.
            if (!("EMERGENCY".equals(recordName) || "EMGREC".equals(recordName))) {
                continue;
            }

            // In photo mode only names containing "jpg" or "JPG" are kept. Otherwise every entry
            // that passed the filters is listed, JPG files included.
            if(forPhoto) {
                // The record is built for every entry but added only when the name matches.
                RecordItem record = new RecordItem();
                if (Util.isContainExactWord(((FileItem) pr.getFileItemList().get(i)).NAME, "jpg") || Util.isContainExactWord(((FileItem) pr.getFileItemList().get(i)).NAME, "JPG")) {
                    record.setName(((FileItem) pr.getFileItemList().get(i)).FPATH.replace("A:", "http://" + Util.getDeciceIP()).replace("\\", "/"));
                    record.setHeadline(((FileItem) pr.getFileItemList().get(i)).NAME);
                    record.setFpath(((FileItem) pr.getFileItemList().get(i)).FPATH);
                    record.setTime(((FileItem) pr.getFileItemList().get(i)).TIME);
                    currentItems.add(record);
                }
            }else{
                RecordItem record;
                    record = new RecordItem();
                    // Same URL rewrite as the photo branch; the name is what onSelected later
                    // hands to copyVideos.
                    record.setName(((FileItem) pr.getFileItemList().get(i)).FPATH
                            .replace("A:", "http://" + Util.getDeciceIP())
                            .replace("\\", "/"));
                    record.setHeadline(((FileItem) pr.getFileItemList().get(i)).NAME);
                    record.setFpath(((FileItem) pr.getFileItemList().get(i)).FPATH);
                    record.setTime(((FileItem) pr.getFileItemList().get(i)).TIME);
                    DebugLog.info("UrgencyFragment","not in photot item url:"+record.getName());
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
        // mkdir creates only the last folder of the path when it is missing.
        downloadDir = new File(FileUtils.VIDEO_DIR);
        if (!downloadDir.exists()) {
            downloadDir.mkdir();
        }
        selectedUrls = new ArrayList<>();
        if (adapter != null && adapter.getSelection() != null) {
            for (RecordItem item : adapter.getSelection()) {
                selectedUrls.add(item.getName());
            }
        }
        Log.e("UrgencyFragment",selectedUrls.toString());
        // selectedUrls was just assigned, so only its size chooses between copying and the
        // "nothing selected" toast.
        if(selectedUrls!=null && selectedUrls.size()>0) {
            fileManager.copyVideos(selectedUrls, true);
        }else{
            showToast("您未选择所要下载文件");
        }
    }

    @Override
    protected void onLoaded() {
        // Uses the two-argument grouping, while the general camera list passes a third flag.
        GroupedList groupedList = new GroupedList(getItems(), true);
        if (adapter == null) {
            // The first load gives the new adapter this fragment, which implements its
            // OnDownloadListener, then the data; later loads only replace the data and notify.
            adapter = new SimpleItemActionMenu(getActivity());
            adapter.setData(this);
            adapter.setData(groupedList);
            listView.setAdapter(adapter);
        } else {
            adapter.setData(groupedList);
            adapter.notifyDataSetChanged();
        }
        // An empty list leaves the edit mode as it was.
        if (getItems().size() > 0) {
            setEditMode(true, false);
        }
    }

    @Override
    public void onDismiss() {
        // Shown when a copy fails.
        showToast("远程数据下载失败！");
    }


    /**
     * Nothing is cached by this class, so there is nothing to clear before a reload.
     */
    @Override
    public void reset() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view returned by super is discarded; this fragment's own layout is returned.
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_urgency, container, false);
        listView = (ListView)view.findViewById(R.id.lv_urgency_list);
        refreshList();
        return view;
    }






    private View.OnClickListener cancelListener3=new View.OnClickListener(){

        @Override
        public void onClick(View v) {
        }

    };

    /**
     * These lifecycle overrides only call through to the base class.
     */
    @Override
    public void onDestroyView(){
        super.onDestroyView();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
    }



}
