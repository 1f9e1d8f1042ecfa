// Stand-in for the com.lapism:searchview library, which no registry here serves:
// a search bar made of framework views (navigation button, text field, progress, voice button)
// with the adapter's suggestions listed below it. Typing calls onQueryTextChange; the keyboard's
// search action and setQuery(text, true) call onQueryTextSubmit.
package com.lapism.searchview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SearchView extends LinearLayout {

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    public interface OnVoiceIconClickListener {
        void onVoiceIconClick();
    }

    private ImageButton navigation;
    private EditText field;
    private ProgressBar progress;
    private ImageButton voice;
    private ListView suggestions;
    private SearchAdapter adapter;
    private OnQueryTextListener queryListener;
    private OnVoiceIconClickListener voiceListener;
    private boolean suggestionsOn;
    private boolean settingQuery;
    private int textColor = Color.BLACK;

    public SearchView(Context context) {
        super(context);
        init(context);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(HORIZONTAL);
        bar.setGravity(android.view.Gravity.CENTER_VERTICAL);

        navigation = new ImageButton(context);
        navigation.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        navigation.setBackgroundColor(Color.TRANSPARENT);
        bar.addView(navigation, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        field = new EditText(context);
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_TEXT);
        field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        field.setBackgroundColor(Color.TRANSPARENT);
        bar.addView(field, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progress.setVisibility(GONE);
        bar.addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        voice = new ImageButton(context);
        voice.setImageResource(android.R.drawable.ic_btn_speak_now);
        voice.setBackgroundColor(Color.TRANSPARENT);
        bar.addView(voice, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        suggestions = new ListView(context);
        suggestions.setVisibility(GONE);
        addView(suggestions, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (settingQuery) {
                    return;
                }
                suggestionsOn = true;
                updateSuggestions();
                if (queryListener != null) {
                    queryListener.onQueryTextChange(s.toString());
                }
            }
        });
        field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    submit();
                    return true;
                }
                return false;
            }
        });
        voice.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (voiceListener != null) {
                    voiceListener.onVoiceIconClick();
                }
            }
        });
        setTheme(3001, false);
    }

    private void submit() {
        hideSuggestions();
        if (queryListener != null) {
            queryListener.onQueryTextSubmit(field.getText().toString());
        }
    }

    private void updateSuggestions() {
        boolean show = suggestionsOn && adapter != null && adapter.getCount() > 0;
        suggestions.setVisibility(show ? VISIBLE : GONE);
    }

    // The margin codes are the library's own; this stand-in keeps the margins its layout gives it.
    public void setVersionMargins(int version) {
    }

    public void setShadow(boolean shadow) {
        ViewCompat.setElevation(this, shadow ? 4 * getResources().getDisplayMetrics().density : 0);
    }

    public void setHint(int resId) {
        field.setHint(resId);
    }

    // Accepted; the navigation icon here does not animate.
    public void setNavigationIconAnimation(boolean animate) {
    }

    public void setNavigationIconClickListener(OnClickListener listener) {
        navigation.setOnClickListener(listener);
    }

    // 3001: light colours, 3002: dark colours.
    public void setTheme(int theme, boolean animate) {
        boolean dark = theme == 3002;
        int background = dark ? Color.rgb(48, 48, 48) : Color.WHITE;
        int text = dark ? Color.WHITE : Color.BLACK;
        setBackgroundColor(background);
        field.setTextColor(text);
        field.setHintTextColor(Color.GRAY);
        navigation.setColorFilter(text);
        voice.setColorFilter(text);
        textColor = text;
        if (adapter != null) {
            adapter.textColor = text;
            suggestions.invalidateViews();
        }
    }

    public void showKeyboard() {
        field.requestFocus();
        post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        queryListener = listener;
    }

    // The voice button's description.
    public void setVoiceText(String text) {
        voice.setContentDescription(text);
    }

    public void setOnVoiceIconClickListener(OnVoiceIconClickListener listener) {
        voiceListener = listener;
    }

    public void setAdapter(SearchAdapter adapter) {
        this.adapter = adapter;
        adapter.textColor = textColor;
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                updateSuggestions();
            }
        });
        suggestions.setAdapter(adapter);
        updateSuggestions();
    }

    public void showProgress() {
        progress.setVisibility(VISIBLE);
    }

    public void hideProgress() {
        progress.setVisibility(GONE);
    }

    public void hideSuggestions() {
        suggestionsOn = false;
        updateSuggestions();
    }

    public void close(boolean animate) {
        hideSuggestions();
        field.clearFocus();
        hideKeyboard();
    }

    // Shows the text without calling onQueryTextChange; with submit, calls onQueryTextSubmit.
    public void setQuery(CharSequence query, boolean submit) {
        settingQuery = true;
        field.setText(query);
        field.setSelection(field.length());
        settingQuery = false;
        if (submit) {
            submit();
        }
    }
}
