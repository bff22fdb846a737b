/*
 * Builds and shows a bottom-anchored menu: setters record the title, cancel text, colors and
 * options on a DialogBuilder, and create lays them out as centered text rows in a new dialog and
 * shows it. Options keep the order in which addSheet was called, and dismiss closes the dialog
 * created last.
 */
package com.jalrenia.www.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部弹出的选择菜单：标题、若干选项、取消
 */
public class ActionSheet {

    public static class DialogBuilder {
        private final Activity activity;
        /**
         * Null until create runs, so dismiss before that does nothing; each create replaces it
         * with a new dialog.
         */
        private Dialog dialog;
        private String title;
        private String cancel;
        private int titleTextColor = Color.GRAY;
        private int cancelTextColor = Color.BLACK;
        private int sheetTextColor = Color.BLACK;
        /**
         * sheets and sheetListeners are index-aligned: addSheet always appends to both, and create
         * pairs them by position.
         */
        private final List<String> sheets = new ArrayList<>();
        private final List<View.OnClickListener> sheetListeners = new ArrayList<>();
        private View.OnClickListener cancelListener;

        public DialogBuilder(Activity activity) {
            this.activity = activity;
        }

        public DialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public DialogBuilder setCancel(String cancel) {
            this.cancel = cancel;
            return this;
        }

        public DialogBuilder setTitleTextColor(int color) {
            this.titleTextColor = color;
            return this;
        }

        public DialogBuilder setCancelTextColor(int color) {
            this.cancelTextColor = color;
            return this;
        }

        public DialogBuilder setSheetTextColor(int color) {
            this.sheetTextColor = color;
            return this;
        }

        public DialogBuilder addSheet(String text, View.OnClickListener listener) {
            sheets.add(text);
            sheetListeners.add(listener);
            return this;
        }

        public DialogBuilder addCancelListener(View.OnClickListener listener) {
            this.cancelListener = listener;
            return this;
        }

        /**
         * 创建并显示菜单；点击选项先关闭菜单再执行该选项的监听
         */
        public void create() {
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setBackgroundColor(Color.WHITE);
            if (title != null) {
                // The title row gets no listener, so tapping it runs nothing.
                layout.addView(row(title, titleTextColor, null));
            }
            for (int i = 0; i < sheets.size(); i++) {
                final View.OnClickListener listener = sheetListeners.get(i);
                layout.addView(row(sheets.get(i), sheetTextColor, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closes the menu before the option's own listener runs, so that listener
                        // need not dismiss it.
                        dismiss();
                        listener.onClick(v);
                    }
                }));
            }
            // The cancel row is always added, even when no cancel text was set; it runs
            // cancelListener and does not dismiss the menu by itself.
            layout.addView(row(cancel, cancelTextColor, cancelListener));

            dialog = new Dialog(activity);
            // The no-title feature must be requested before setContentView, or the dialog throws.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(layout);
            Window window = dialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            // Stretches the window to full width at the bottom; the height follows the rows.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.show();
        }

        private TextView row(String text, int color, View.OnClickListener listener) {
            TextView view = new TextView(activity);
            view.setText(text);
            view.setTextColor(color);
            view.setTextSize(16);
            view.setGravity(Gravity.CENTER);
            // Padding is 36 raw pixels above and below, not scaled by density, while the text size
            // of 16 is in scaled pixels.
            view.setPadding(0, 36, 0, 36);
            view.setOnClickListener(listener);
            return view;
        }

        public void dismiss() {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }
}
