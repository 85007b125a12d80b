package com.solleno.ihotku.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.solleno.ihotku.R;

/**
 * One shared instance holds the last Context passed in, until hideDialog; every showDialog builds its
 * dialog on that Context.
 */
public class LoadingDialog {

    private static Context mContext;

    private static Dialog dialog;

    private static LoadingDialog instance = null;

    public static LoadingDialog getInstance(Context context) {
        mContext = context;
        if (instance == null) {
            instance = new LoadingDialog();
        }
        return instance;
    }

    public void showDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // A fresh Dialog is made each call, so any earlier one is dismissed first to avoid two
        // overlays.
        dialog = new Dialog(mContext, R.style.dialog2);
        dialog.setCancelable(false);
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
            dialog.setContentView(R.layout.loading_process_dialog_anim2);
        }
        // Each show queues a hide ten seconds (10 * 1000 ms) later, in place of an earlier show's.
        myHandler.removeMessages(1);
        myHandler.sendEmptyMessageDelayed(1, 10 * 1000);
    }

    Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            hideDialog();
        }
    };

    public void hideDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // A hidden dialog holds its Context no longer.
        dialog = null;
        mContext = null;
    }

}
