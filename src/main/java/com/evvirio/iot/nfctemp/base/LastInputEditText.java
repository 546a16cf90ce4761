/*
 * EditText that registers itself as its own focus listener in every constructor. Whenever focus
 * changes, it selects its whole text so that typing replaces the old value.
 */
package com.evvirio.iot.nfctemp.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

public class LastInputEditText extends EditText implements View.OnFocusChangeListener {

    public LastInputEditText(Context context) {
        super(context);
        // A listener set later through setOnFocusChangeListener replaces this one and turns the
        // select-all behaviour off.
        setOnFocusChangeListener(this);
    }

    public LastInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnFocusChangeListener(this);
    }

    public LastInputEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnFocusChangeListener(this);
    }

    public LastInputEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setOnFocusChangeListener(this);
    }

    //焦点变化时,选中输入区域的全部文字
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Runs both when focus is gained and when it is lost, because hasFocus is not checked.
        CharSequence text = getText();
        if (text != null) {
            setSelection(text.length()); // 将光标移动到最后
            setSelection(0, text.length()); //选中全部文字

        }
    }
}
