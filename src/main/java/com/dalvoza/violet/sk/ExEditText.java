package com.dalvoza.violet.sk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

// The text field of layout main that takes the engine's keypad input.
public class ExEditText extends EditText {
    public ExEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
