/*
 * Shows a dialog that lists share targets and saves the shared file to the photo album. Targets
 * come from three parallel sources, the icons array and the share_list and share_list_name string
 * arrays, filtered by the caller's allowed types. List clicks and cancels are reported through
 * ShareListener. The save button and any "download" item both save the file, asking the listener
 * for storage permissions below Android Q. The list is built in onCreate and rebuilt when the
 * dialog is shown again.
 */
package com.dc.plugin_s_dianchu.core;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dc.angry.utils.common.UIUtils;
import com.dc.plugin_s_dianchu.R;
import com.dc.plugin_s_dianchu.util.Notifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ShareDialog extends Dialog {

    /**
     * Holds one list cell's icon and label from item_dialog_share.
     */
    static class ShareViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView textView;

        public ShareViewHolder(View view) {
            super(view);
            iconView = view.findViewById(R.id.s_dialog_share_save);
            textView = view.findViewById(R.id.s_dialog_share_save_tv);
        }
    }

    /**
     * Entries kept for display, in resource array order; rebuilt on each repeated show.
     */
    private final List<ShareItem> shareItems = new ArrayList<>();
    private final ShareListener listener;
    private final String filePath;
    /**
     * Share type strings compared against share_list entries; null from the caller becomes an
     * empty list, which leaves the dialog with no items.
     */
    private final List<String> allowedTypes;
    /**
     * Index i must line up with entry i of share_list and share_list_name. Some icons repeat at
     * two positions, so the position, not the drawable, identifies the type.
     */
    private final int[] icons = new int[]{
            R.mipmap.s_icon_download,
            R.mipmap.s_icon_weixin,
            R.mipmap.s_icon_friend,
            R.mipmap.s_icon_weixin,
            R.mipmap.s_icon_friend,
            R.mipmap.s_icon_qq,
            R.mipmap.s_icon_qq_zone,
            R.mipmap.s_icon_qq,
            R.mipmap.s_icon_qq_zone,
            R.mipmap.s_icon_dingding,
            R.mipmap.s_icon_weibo,
            R.mipmap.s_icon_facebook,
            R.mipmap.s_icon_twitter,
            R.mipmap.s_icon_vk,
            R.mipmap.s_icon_whatsapp,
            R.mipmap.s_icon_line,
            R.mipmap.s_icon_kakatalk};
    private RecyclerView recyclerView;
    private ImageView closeButton;
    private ImageView saveButton;
    /**
     * Set after the first show, so only later shows reload items; the first load happens in
     * onCreate.
     */
    private boolean hasShown;
    private boolean centered;
    protected Activity activity;
    private Window window;

    public ShareDialog(Activity activity, List<String> allowedTypes, String filePath, int orientation, ShareListener listener) {
        super(activity, R.style.S_Dialog);
        this.activity = activity;
        this.allowedTypes = allowedTypes != null ? allowedTypes : new ArrayList<>();
        this.listener = listener;
        // Only orientation value 2 centers the window; any other value anchors it at the bottom.
        this.centered = orientation == 2;
        this.filePath = filePath;
    }

    /**
     * Relays the dialog's focus changes to the host activity, whose own focus handler then runs
     * with the dialog's focus state.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (activity != null) {
            activity.onWindowFocusChanged(hasFocus);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s_dialog_share);
        setCanceledOnTouchOutside(false);

        window = getWindow();
        if (window != null) {
            applyWindowStyle();
        }

        // Views are bound first because bindClicks and setupList dereference those fields.
        bindViews();
        bindClicks();
        setupList();
    }

    private void applyWindowStyle() {
        // Clearing these flags lets the dialog window take focus and work with the input method.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setGravity(centered ? Gravity.CENTER : Gravity.BOTTOM);
        window.setBackgroundDrawableResource(R.mipmap.s_dialog_bg);
        window.setWindowAnimations(R.style.popwin_anim_style);
        // Both width and height come from UIUtils.getWidth applied to the given values.
        window.setLayout(UIUtils.getUIUtils().getWidth(750), UIUtils.getUIUtils().getWidth(402));
    }

    protected void bindClicks() {
        closeButton.setOnClickListener(this::onCancelClick);
        saveButton.setOnClickListener(this::onSaveClick);
    }

    /**
     * 取消点击事件
     */
    private void onCancelClick(View view) {
        // The listener hears about the cancel before the dialog is dismissed.
        if (listener != null) {
            listener.onCancel();
        }
        dismiss();
    }

    /**
     * 保存点击事件
     */
    private void onSaveClick(View v) {
        saveImage();
    }

    private void saveImage() {
        try {
            String fileName;
            File file = new File(filePath);
            if (!file.exists()) {
                Notifier.show(R.string.share_sdk_file_not_find, activity);
                return;
            }
            // Trace: "/a/pic.png" saves as ".png" and "/a/pic.bmp" as "pic.bmp"; a missing file
            // has already shown the not-found notice and returned.
            if (filePath.endsWith(".png")) {
                fileName = ".png";
            } else if (filePath.endsWith(".jpg")) {
                fileName = ".jpg";
            } else if (filePath.endsWith(".gif")) {
                fileName = ".gif";
            } else if (filePath.endsWith(".webp")) {
                fileName = ".webp";
            } else {
                fileName = file.getName();
            }
            List<String> list = new ArrayList<>();
            list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Below Android Q the stream is opened first and handed to the permission callback;
            // from Q on the file is saved straight away with no permission request. If opening or
            // saving throws, the catch asks for permissions and reopens the file once they are
            // granted.
            try {
                final InputStream inputStream = new FileInputStream(file);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    listener.requestPermission(list, (granted) -> onStreamPermissionResult(inputStream, fileName, granted));
                } else {
                    Notifier.saveToAlbum(inputStream, activity, fileName, "Dianchu");
                    Notifier.show(R.string.share_sdk_save_success, activity);
                }
            } catch (Exception e) {
                listener.requestPermission(list, (granted) -> onFilePermissionResult(file, fileName, granted));
            }
        } catch (Exception e) {
            Notifier.show(R.string.share_sdk_save_failed, activity);
        }
    }

    /**
     * On denial the stream is closed here since it will not be passed on; on grant it goes to
     * saveToAlbum.
     */
    private void onStreamPermissionResult(final InputStream inputStream, String fileName, boolean granted) {
        if (granted) {
            try {
                Notifier.saveToAlbum(inputStream, activity, fileName, "Dianchu");
                Notifier.show(R.string.share_sdk_save_success, activity);
            } catch (IOException ex) {
                Notifier.show(R.string.share_sdk_save_failed, activity);
            }
        } else {
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
            Notifier.show(R.string.share_sdk_save_failed, activity);
        }
    }

    /**
     * Opens a new stream only once permission is granted, so nothing is opened on denial.
     */
    private void onFilePermissionResult(File file, String fileName, boolean granted) {
        if (granted) {
            try {
                Notifier.saveToAlbum(new FileInputStream(file), activity, fileName, "Dianchu");
                Notifier.show(R.string.share_sdk_save_success, activity);
            } catch (IOException ex) {
                Notifier.show(R.string.share_sdk_save_failed, activity);
            }
        } else {
            Notifier.show(R.string.share_sdk_save_failed, activity);
        }
    }

    /**
     * Called from onCreate after bindViews; items load before the adapter is attached, so the
     * first layout sees them.
     */
    protected void setupList() {
        loadShareItems();
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new RecyclerView.Adapter() {
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
                bindHolder((ShareViewHolder) viewHolder, i);
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                return createHolder(viewGroup, i);
            }

            public ShareViewHolder createHolder(ViewGroup parent, int i) {
                return new ShareViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dialog_share, parent, false));
            }

            public void bindHolder(ShareViewHolder holder, final int i) {
                holder.iconView.setImageResource(shareItems.get(i).iconRes);
                holder.textView.setText(shareItems.get(i).label);
                // Each bind attaches a fresh listener with a 500 ms throttle. The item is looked
                // up at click time, so after a reload the position refers to the new list.
                holder.itemView.setOnClickListener(new ThrottledClickListener(500) {
                    @Override
                    public void onThrottledClick(View v) {
                        String shareType = shareItems.get(i).shareType;
                        if (listener != null) {
                            // The selection is reported first; a "download" item is then also
                            // saved locally.
                            listener.onItemSelected(shareType);
                        }
                        if ("download".equals(shareType)) {
                            saveImage();
                        }
                    }
                });
            }

            @Override
            public int getItemCount() {
                return shareItems.size();
            }
        });
    }

    private void loadShareItems() {
        String[] share_list = activity.getResources().getStringArray(R.array.share_list);
        String[] share_list_name = activity.getResources().getStringArray(R.array.share_list_name);
        // Runs over icons.length. An index past the end of either string array throws, and only
        // that position is skipped. Trace: if allowedTypes holds only the value of share_list[3],
        // one item with icons[3] and share_list_name[3] is added. Order follows the resource
        // arrays, and duplicates in allowedTypes add nothing extra.
        for (int i = 0; i < icons.length; i++) {
            try {
                if (allowedTypes.contains(share_list[i])) {
                    shareItems.add(new ShareItem(share_list[i], icons[i], share_list_name[i]));
                }
            } catch (Exception ignored) {
            }
        }
    }

    protected void bindViews() {
        recyclerView = findViewById(R.id.s_dialog_recycle_view);
        closeButton = findViewById(R.id.s_dialog_close_iv);
        // The same id names each list item's icon in ShareViewHolder. Here it is looked up before
        // the list has children, so it resolves within the dialog layout.
        saveButton = findViewById(R.id.s_dialog_share_save);
    }

    @Override
    public void onBackPressed() {
        // Back runs the default cancel first, then reports onCancel like the close button.
        super.onBackPressed();
        if (listener != null) {
            listener.onCancel();
        }
    }

    @Override
    public void show() {
        super.show();
        // The first show builds items in onCreate. Later shows, such as after hide, reload them
        // from resources, so labels reflect the current resources.
        if (hasShown && recyclerView != null && recyclerView.getAdapter() != null) {
            shareItems.clear();
            loadShareItems();
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        hasShown = true;
    }

    /**
     * hide keeps the dialog, so the next show takes the reload path above.
     */
    @Override
    public void hide() {
        super.hide();
    }
}
