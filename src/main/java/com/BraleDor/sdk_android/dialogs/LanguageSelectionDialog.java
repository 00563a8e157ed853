/*
 * Small dialog listing eight fixed languages; tapping one passes its Language to the listener
 * given at construction and closes the dialog. The content view and the list are set up in the
 * constructor rather than in onCreate, so the rows exist as soon as the dialog is created.
 * LanguageAdapter draws each row by inflating item_language, or reusing a recycled row, and
 * setting its text to the item's name.
 */
package com.BraleDor.sdk_android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.BraleDor.sdk_android.R;
import com.BraleDor.sdk_android.models.LanguageItem;
import com.BraleDor.sdk_android.models.enums.Language;

import java.util.ArrayList;
import java.util.List;

public class LanguageSelectionDialog extends Dialog {
    private Context context;
    /**
     * May be null; a tap then only closes the dialog.
     */
    private OnLanguageSelectedListener listener;

    public interface OnLanguageSelectedListener {
        void onLanguageSelected(Language language);
    }

    public LanguageSelectionDialog(Context context, OnLanguageSelectedListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;

        // Must come before setContentView, since Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_language_selection);

        // getWindow() is checked for null before the window is styled.
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // WRAP_CONTENT sizes the dialog to the list rather than filling the screen.
            getWindow().setLayout(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }

        setupLanguageList();
    }

    private void setupLanguageList() {
        ListView languageList = findViewById(R.id.language_list);
        
        // The order of adds is the display order, and a tapped row's position indexes straight
        // back into this list.
        List<LanguageItem> languages = new ArrayList<>();
        // Danh sách ngôn ngữ, icon sử dụng emoji cờ quốc gia
        languages.add(new LanguageItem(Language.VIETNAMESE, "🇻🇳 Vietnamese", "🇻🇳"));
        // Rows show getName(), which already begins with the flag.
        languages.add(new LanguageItem(Language.ENGLISH, "🇬🇧 English", "🇬🇧"));
        languages.add(new LanguageItem(Language.THAI, "🇹🇭 Thai", "🇹🇭"));
        languages.add(new LanguageItem(Language.INDONESIAN, "🇮🇩 Indonesian", "🇮🇩"));
        languages.add(new LanguageItem(Language.PORTUGUESE_BR, "🇧🇷 Portuguese (Brazil)", "🇧🇷"));
        languages.add(new LanguageItem(Language.CHINESE, "🇨🇳 Chinese", "🇨🇳"));
        languages.add(new LanguageItem(Language.SPANISH, "🇪🇸 Spanish", "🇪🇸"));
        languages.add(new LanguageItem(Language.KOREAN, "🇰🇷 Korean", "🇰🇷"));
        
        LanguageAdapter adapter = new LanguageAdapter(context, languages);
        languageList.setAdapter(adapter);
        
        languageList.setOnItemClickListener((parent, view, position, id) -> {
            // The adapter was built from this same list, so position matches the row that was
            // tapped.
            LanguageItem item = languages.get(position);
            if (listener != null) {
                listener.onLanguageSelected(item.getLanguage());
            }
            dismiss();
        });
    }

    private static class LanguageAdapter extends ArrayAdapter<LanguageItem> {
        public LanguageAdapter(Context context, List<LanguageItem> languages) {
            // Resource id 0 is passed because getView inflates its own row layout.
            super(context, 0, languages);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused; a new one is inflated only when none is offered.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.item_language, parent, false);
            }

            LanguageItem item = getItem(position);
            // The cast assumes the root of item_language is a TextView; any other root throws
            // ClassCastException.
            if (item != null) {
                ((TextView) convertView).setText(item.getName());
            }

            return convertView;
        }
    }
}
