package com.renrovo.passenger.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import java.util.Map;

/**
 * Suggestion rows are maps from the places search; picking one puts its "description" into the
 * box instead of the map's text.
 */
public class CustomAutoCompleteTextView extends AutoCompleteTextView {

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        if (selectedItem instanceof Map) {
            return String.valueOf(((Map<?, ?>) selectedItem).get("description"));
        }
        return super.convertSelectionToString(selectedItem);
    }
}
