/*
 * Registers itself on every field and checks all of them again after each edit, so the button
 * follows the current text. attach must run first, because fields stays null until then.
 */
package com.draritia.pppbase;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

/**
 * Enables a button while every watched field holds text.
 */
public class LoginFieldWatcher implements TextWatcher {

    private final Button button;
    private EditText[] fields;

    public LoginFieldWatcher(Button button) {
        this.button = button;
    }

    public void attach(EditText... fields) {
        this.fields = fields;
        for (EditText field : fields)
            field.addTextChangedListener(this);
        update();
    }

    private void update() {
        boolean filled = true;
        // A single empty field is enough to disable the button, because filled can only go from
        // true to false.
        for (EditText field : fields) {
            if (field.getText().length() == 0)
                filled = false;
        }
        button.setEnabled(filled);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        update();
    }
}
