/*
 * Wraps a title-less Dialog built on Application.context, which must be the current activity. The
 * type constructor loads layout "alert_dialog_" plus the type, blocks cancelling and wires buttons
 * by type; the others fill the default layout's title, text and buttons. show displays it.
 */
package com.brinodex.transportica;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class CustomDialog {
    Dialog dialog;

    CustomDialog(String type) {
        dialog = new Dialog(Application.context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setCancelable(false);

        // A type with no matching layout yields 0, which is not a valid layout id; e.g. "update"
        // needs alert_dialog_update.
        dialog.setContentView(Application.getResourceId("alert_dialog_" + type, "layout"));
        initDialog(type);
    }

    CustomDialog(String title, String text, String positiveButtonText, View.OnClickListener positiveListener) {
        dialog = new Dialog(Application.context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // No setCancelable(false) here, so Dialog's default lets the user cancel these dialogs.
        dialog.setContentView(Application.getResourceId("alert_dialog_default", "layout"));

        TextView tvTitle = dialog.findViewById(R.id.title);
        tvTitle.setText(title);

        TextView tvText = dialog.findViewById(R.id.text);
        tvText.setText(text);

        TextView tvPositiveButton = dialog.findViewById(R.id.positiveButton);
        tvPositiveButton.setText(positiveButtonText);

        // Nothing here dismisses the dialog, so the listener must close it itself.
        dialog.findViewById(R.id.positiveButton).setOnClickListener(positiveListener);
    }

    CustomDialog(String title, String text, String positiveButtonText, View.OnClickListener positiveListener, String negativeButtonText, View.OnClickListener negativeListener){
        // Reuses the default layout, which must also contain negativeButton.
        this(title, text, positiveButtonText, positiveListener);
        TextView tvNegativeButton = dialog.findViewById(R.id.negativeButton);
        tvNegativeButton.setText(negativeButtonText);

        dialog.findViewById(R.id.negativeButton).setOnClickListener(negativeListener);
    }

    public void show() {
        dialog.show();
    }

    private void initDialog(String type) {
        // Only "update" gets handlers; any other type shows its layout with no listeners set here.
        switch (type) {
            case "update":
                dialog.findViewById(R.id.exitButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((Activity) Application.context).finishAffinity();
                        dialog.dismiss();
                    }
                });
                dialog.findViewById(R.id.updateButton).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Dismissed before starting UpdateApplicationActivity.
                                dialog.dismiss();
                                ((Activity)Application.context)
                                        .startActivity(new Intent(Application.context, UpdateApplicationActivity.class));
                            }
                        }
                );
        }
    }
}
