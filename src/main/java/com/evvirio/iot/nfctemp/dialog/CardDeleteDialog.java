/*
 * Shows a two-choice dialog and reports the choice through the DeleteListener passed to the
 * constructor. onCreate inflates the layout at 75% of screen width, binds two text views and wires
 * them. The listener is called without a null check, so it must be non-null.
 */
package com.evvirio.iot.nfctemp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvirio.iot.nfctemp.R;
import com.evvirio.iot.nfctemp.utils.DeviceInfo;

public class CardDeleteDialog extends Dialog {

    private TextView confirmView;
    private TextView cancelView;
    private Context context;

    private DeleteListener listener;


    public CardDeleteDialog(@NonNull Context context, int theme, DeleteListener deleteOnclick) {
        super(context, theme);
        this.context = context;
        this.listener = deleteOnclick;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_cards_delete, null);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)(DeviceInfo.getScreenWidth(context)*0.75), ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(view,params);

        confirmView = findViewById(R.id.tv_delete_cancel);
        cancelView = findViewById(R.id.tv_delete_sure);

        // This handler is on the view with id tv_delete_sure and only calls onConfirm; it leaves
        // the dialog open, so the listener decides when to dismiss it.
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onConfirm();
            }
        });

        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This handler is on the view with id tv_delete_cancel; it reports onCancel before
                // closing the dialog itself.
                listener.onCancel();
                CardDeleteDialog.this.dismiss();
            }
        });
    }

    public interface DeleteListener{

        public void onConfirm();

        public void onCancel();
    }
}
