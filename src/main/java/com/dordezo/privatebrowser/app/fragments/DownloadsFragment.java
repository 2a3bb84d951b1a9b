/*
 * Browses the public Downloads directory and its subfolders in a list, opens files in other apps
 * and creates new folders. The open folders form a stack whose bottom entry is Downloads: tapping
 * a folder pushes it, back pops it, and the fragment's own back action runs only once a single
 * folder is left. update reloads the list for the top folder through fill. fill and onCreateView
 * first check the storage permission, which asks for it until it is denied and then shows a panel
 * that links to app settings. The permission callbacks hide that panel and refresh, or show it.
 */
package com.dordezo.privatebrowser.app.fragments;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.afollestad.materialdialogs.internal.MDButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.Unit.LogUtil;
import com.dordezo.privatebrowser.Unit.ViewUnit;
import com.dordezo.privatebrowser.app.downloads.FileItem;
import com.dordezo.privatebrowser.app.managers.PrivateBrowserFragmentManager;
import com.dordezo.privatebrowser.app.recyclerview.adapters.DownloadsAdapter;
import com.dordezo.privatebrowser.app.recyclerview.item.FileListItem;
import com.dordezo.privatebrowser.app.security.permissions.PermissionManager;
import com.dordezo.privatebrowser.app.security.permissions.PermissionsObserver;
import com.dordezo.privatebrowser.app.views.NpaLinearLayoutManager;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Stack;

public class DownloadsFragment extends AbstractFragment implements PermissionsObserver {

    private static final String LOG_TAG = DownloadsFragment.class.getSimpleName();

    /**
     * Never popped below one entry; getCurrentFolder puts Downloads back if the stack is ever
     * empty.
     */
    private Stack<File> mFoldersStack = new Stack<File>();
    private DownloadsAdapter mAdapter;
    /**
     * Shared with the adapter, which renders this same list, so fill clears and refills it in
     * place and then notifies the adapter.
     */
    private ArrayList<FileListItem> mItems = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private TextView mBackTitle;
    private LinearLayout noItemsLL;
    private EditText mNameInput;
    private FloatingActionButton mFabBtn;
    private LinearLayout permissionsLL;
    /**
     * Set once a denial arrives; from then on needStoragePermission shows the settings panel
     * instead of asking again.
     */
    private boolean mPermissionsDenied = false;

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        View view = setContentView(R.layout.download_fragment);

        noItemsLL = view.findViewById(R.id.noItemsLL);
        permissionsLL = view.findViewById(R.id.permissionsLL);

        mFabBtn =  view.findViewById(R.id.fabButton);
        mFabBtn.setOnClickListener((v) -> {
            addFolder();
        });

        findViewById(R.id.backBtn).setOnClickListener((v) -> {
            // The back button first walks up the folder stack and leaves the fragment only when
            // already at the bottom folder.
            if(!returnToPreviousFolder()) {
                PrivateBrowserFragmentManager.getInstance().goBack();
            }
        });
        view.findViewById(R.id.openSettingsTV).setOnClickListener((v) -> {
            // Opens this app's system details screen, where storage access can be granted by hand
            // after a denial.
            Intent myAppSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + "com.dordezo.privatebrowser"));
            startActivity(myAppSettings);
        });
        mBackTitle = findViewById(R.id.backTitle);

        mRecyclerView = findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new NpaLinearLayoutManager(getContext()));
        mAdapter = new DownloadsAdapter(mItems);
        // The position indexes mItems, so the list must not change between drawing and the tap.
        mAdapter.setBaseOnItemClick((position) -> {
            FileItem fi = mItems.get(position).getItem();
            if (fi.isFolder()) {
                mFoldersStack.push(fi.getFile());
                update();
            } else {
                openFile(fi);
            }
        });
        mRecyclerView.setAdapter(mAdapter);

        // Without the permission the stack stays empty and no listing happens; onPermissionGranted
        // refreshes later.
        if(!needStoragePermission()) {
            mFoldersStack.add(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS));
            update();
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        PermissionManager.getInstance().registerPermissionObserver(this);
    }

    @Override
    public void onDestroyView() {
        PermissionManager.getInstance().unregisterPermissionObserver(this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reloads the folder, so files that changed while the fragment was away show
        // up, and the permission is checked again.
        update();
    }

    private void addFolder() {

        MaterialDialog dialog = new MaterialDialog.Builder(getContext())
                .title(R.string.S_ADD_FOLDER)
                .customView(R.layout.dialog_add_bookmark_folder, true)
                .positiveText(getString(R.string.S_OK))
                .theme(Theme.LIGHT)
                .canceledOnTouchOutside(false)
                .onNegative((dialog3, which) -> {
                    ViewUnit.hideSoftInput(mNameInput);
                })
                .negativeText(android.R.string.cancel)
                .onPositive((dialog2, which) -> {
                    // The dialog ignores the result of createDirIfNotExists and refreshes the list
                    // either way.
                    createDirIfNotExists(mNameInput.getText().toString());
                    ViewUnit.hideSoftInput(mNameInput);
                    update();
                }).build();

        final MDButton positiveAction = dialog.getActionButton(DialogAction.POSITIVE);

        mNameInput = dialog.getCustomView().findViewById(R.id.inputField);
        mNameInput.setHint(getString(R.string.S_ADD_FOLDER));

        mNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // OK is enabled only for a name with non-blank text; for example "   " keeps it
                // disabled.
                positiveAction.setEnabled(!TextUtils.isEmpty(s.toString().trim()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        dialog.show();

        ViewUnit.showSoftInput(mNameInput);
        // OK is disabled after showing because the field starts empty and no text change has
        // happened yet.
        positiveAction.setEnabled(false);
    }

    public boolean createDirIfNotExists(String path) {
        boolean ret = true;
        // The name is resolved against the current folder. mkdirs also creates intermediate
        // folders, so "a/b" makes nested folders.
        File file = new File(getCurrentFolder(), path);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                LogUtil.e("TravellerLog :: ", "Problem creating " + path+ " folder");
                // Returns false only when mkdirs fails; an existing folder counts as success.
                ret = false;
            }
        }
        return ret;
    }

    @Override
    public boolean goBackByStack() {
        return !returnToPreviousFolder();
    }

    private void update() {
        fill(getCurrentFolder());
        if(mFabBtn != null) {
            mFabBtn.show();
        }
    }

    private void fill(File f) {
        // Also has side effects: it may request the permission or show the settings panel.
        if(needStoragePermission()) {
            return;
        }

        File[] dirs = f.listFiles();

        List<FileItem> dir = new ArrayList<FileItem>();
        List<FileItem> fls = new ArrayList<FileItem>();
        try {
            // If listing throws, for example when listFiles returns null, the catch leaves
            // whatever was collected so far and the list is still rebuilt from it.
            for (File ff : dirs) {
                Date lastModDate = new Date(ff.lastModified());
                DateFormat formatter = DateFormat.getDateTimeInstance();
                String date_modify = formatter.format(lastModDate);
                if (ff.isDirectory()) {
                    int itemCount = 0;
                    File[] files = ff.listFiles();
                    if (files != null) {
                        itemCount = files.length;
                    }
                    String fileNumberIndo = String.valueOf(itemCount);
                    // Folder details read "1 item" or, for example, "3 items" and "0 items";
                    // unreadable folders count as zero.
                    if (itemCount == 1) {
                        fileNumberIndo = fileNumberIndo + " item";
                    } else {
                        fileNumberIndo = fileNumberIndo + " items";
                    }

                    dir.add(new FileItem(ff,
                            fileNumberIndo, date_modify));
                } else {
                    // File details give the raw size, for example "2048 Byte".
                    fls.add(new FileItem(ff, ff.length()
                            + " Byte", date_modify));
                }
            }
        } catch (Exception e) {
        }
        // Folders come first and files after them, each group sorted by FileItem's own ordering.
        Collections.sort(dir);
        Collections.sort(fls);

        mItems.clear();
        for(FileItem item : dir) {
            mItems.add(new FileListItem(item));
        }
        for(FileItem item : fls) {
            mItems.add(new FileListItem(item));
        }
        mAdapter.notifyDataSetChanged();

        // The Downloads root shows the localized S_DOWNLOADS title; any deeper folder shows its
        // own name.
        if(getCurrentFolder().getPath().equals(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getAbsolutePath())) {
            mBackTitle.setText(getString(R.string.S_DOWNLOADS));
        } else {
            mBackTitle.setText(getCurrentFolder().getName());
        }

        noItemsLL.setVisibility(mItems.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private boolean returnToPreviousFolder() {
        // Keeps at least one folder; returns false at the root so callers fall through to leaving
        // the fragment.
        if(mFoldersStack.size() > 1) {
            mFoldersStack.pop();
            update();
            return true;
        } else {
            return false;
        }
    }

    private File getCurrentFolder() {
        if(mFoldersStack.isEmpty()) {
            mFoldersStack.add(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS));
        }
        return mFoldersStack.peek();
    }

    private void openFile(FileItem item) {
        try {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            // The extension comes from fileExt minus its leading dot; for example "/x/report.PDF"
            // gives ".pdf" and then "pdf".
            final String extension = fileExt(item.getFile().getAbsolutePath()).substring(1);
            final String type = mime.getMimeTypeFromExtension(extension);
            // The file is shared through a FileProvider URI whose authority is the package name
            // plus ".provider", with read access granted to the receiving app.
            intent.setDataAndType(FileProvider.getUriForFile(getContext(), getActivity().getApplicationContext().getPackageName() + ".provider", new File(item.getPath())), type);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getContext().startActivity(intent);
        } catch (Exception ex) {
            Toast.makeText(getContext(), "No handler for this type of file.", Toast.LENGTH_LONG)
                    .show();
        }

    }


    private String fileExt(String url) {
        // A query is cut off first, then everything from the last dot is kept and cut at "%" or
        // "/"; for example "a.b/c?x" gives ".b".
        if (url.indexOf("?") > -1) {
            url = url.substring(0, url.indexOf("?"));
        }
        if (url.lastIndexOf(".") == -1) {
            return null;
        } else {
            String ext = url.substring(url.lastIndexOf("."));
            if (ext.indexOf("%") > -1) {
                ext = ext.substring(0, ext.indexOf("%"));
            }
            if (ext.indexOf("/") > -1) {
                ext = ext.substring(0, ext.indexOf("/"));
            }
            return ext.toLowerCase();
        }
    }

    private boolean needStoragePermission() {
        boolean result = false;
        if (!PermissionManager.getInstance().isObtained(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (!mPermissionsDenied) {
                // 257 is the request code that both permission callbacks match against.
                PermissionManager.getInstance().requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        257);
            } else {
                permissionsLL.setVisibility(View.VISIBLE);
            }
            result = true;
        } else {
            permissionsLL.setVisibility(View.GONE);
        }
        return result;
    }

    @Override
    public void onPermissionGranted(String[] permissions, int requestCode) {
        if (requestCode == 257) {
            permissionsLL.setVisibility(View.GONE);
            update();
        }
    }

    @Override
    public void onPermissionDenied(String[] permissions, int requestCode) {
        if (requestCode == 257) {
            permissionsLL.setVisibility(View.VISIBLE);
            mPermissionsDenied = true;
        }
    }

    @Override
    public boolean isNestedFragment() {
        return false;
    }

}
