/*
 * EditText that shows a search icon on the left, and a clear icon on the right whenever it holds
 * text. Tapping the clear icon empties the field, an Enter key press is consumed, and the text is
 * cut to ten characters. The text watcher keeps the right-hand icon in step with the content, and
 * the touch listener depends on that icon being present.
 */
package com.priletia.VMSTeacherApp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class ClearableEditText extends EditText {
    /**
     * Cap applied in afterTextChanged: pasting 12 characters leaves the first 10, with the cursor
     * placed at the end.
     */
    private static final int MAX_LENGTH = 10;
    public ClearableEditText(Context context, final AttributeSet attrs) {
        super(context, attrs);
        try{
            final Drawable clearIcon;
            final Drawable searchIcon;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                setBackgroundResource(android.R.drawable.edit_text);
            }

            setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public synchronized boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {
                    // Returns true only for an Enter key-down, which consumes it; IME actions
                    // arriving with a null event return false.
                    if (event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                            event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        return true;
                    }
                    return false;
                }
            });

            clearIcon = getResources().getDrawable(R.drawable.delete_icon);

            // setCompoundDrawables draws using the bounds already set, so they must be set first;
            // the field height then matches the icon.
            clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
            setHeight(clearIcon.getBounds().height());
            searchIcon = getResources().getDrawable(
                    android.R.drawable.ic_search_category_default);

            // Sized from the clear icon so that both icons share the same dimensions.
            searchIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());

            setCompoundDrawables(searchIcon, null, null, null);

            setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Index 2 is the right-hand drawable; it is null while the field is empty, so
                    // there is nothing to hit.
                    if (getCompoundDrawables()[2] == null) {
                        return false;
                    }
                    if (event.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }
                    // Hit test on the right strip inside the padding: with width 400, right
                    // padding 16 and an icon 48 wide, any x above 336 clears the text. Returning
                    // false lets normal touch handling continue.
                    if (event.getX() > getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth()) {
                        setText("");
                        setCompoundDrawables(searchIcon, null, null, null);
                    }
                    return false;
                }
            });

            addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    Drawable drawable;
                    // Reads the field's whole current text rather than the changed fragment s.
                    if (ClearableEditText.this.getText().toString().equals("")) {
                        drawable = null;
                    } else {
                        drawable = clearIcon;
                    }
                    setCompoundDrawables(searchIcon, null, drawable, null);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s != null && s.length() > MAX_LENGTH) {
                        // setText triggers the watcher again, but that second pass stops because
                        // the length is now exactly MAX_LENGTH.
                        setText(s.subSequence(0, MAX_LENGTH));
                        setSelection(MAX_LENGTH);
                    }
                }
            });
        }catch (Exception ex){
            Logger.log("error in ClearableEditText"+ex.toString(),true);
        }
    }


}
