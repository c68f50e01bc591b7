/*
 * An emoji edit text that hides its selection from copy, cut and share checks by inspecting the
 * call stack, so those actions see no selection while other callers still get the real selection
 * start.
 */
package com.melvarex.dev.ui.customviews;

import android.content.Context;
import android.util.AttributeSet;

import com.vanniktech.emoji.EmojiEditText;

public class CopyDisabledEmojiTextView extends EmojiEditText {

    public CopyDisabledEmojiTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    // Reports no selection when queried from canCopy(), canCut() or canShare(),
    // so those actions stay disabled.
    @Override
    public int getSelectionStart() {
        // Each call builds the full stack trace, and a frame from any class with one of these
        // method names, at any depth, is enough to return -1.
        for(StackTraceElement element:Thread.currentThread().getStackTrace()){
            if(element.getMethodName().equals("canCopy")){
                return -1;
            }
            if(element.getMethodName().equals("canCut")){
                return -1;
            }
            if(element.getMethodName().equals("canShare")){
                return -1;
            }
        }
        return super.getSelectionStart();
    }

}
