/*
 * Shows a country dialing-code picker and returns the chosen code to the caller. onCreate builds
 * one flat list, countries: a header row, then the rows from the common-countries asset in file
 * order, then every country from the full asset sorted by sort key, with a letter header row
 * opened before each new initial. letterPositions records where each letter header sits, and the
 * alphabet strip on the right scrolls the main list to those positions while it is touched.
 * Tapping a country row ends the activity with RESULT_OK and the shown code as an extra.
 */
package com.obsalin.watch2.Iflytek.UI.Shared;

import com.obsalin.watch2.Iflytek.R;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.ListDividerDecoration;

import ZallaTix.Storage.FileUtil;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class SelectCountryCodeActivity extends BaseActivity {

    private RecyclerView countryList;

    //      this must be in ALPHABETICAL order !!
    private static final char[] LETTERS = new char[] {
            'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M',
            'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'
    };

    /**
     * Header and country rows in display order; a row whose dial code is empty is drawn as a
     * header by CountryAdapter.
     */
    private ArrayList<CountryEntry> countries = new ArrayList<>();
    /**
     * Maps an upper-case initial to the adapter position of its header row in countries; only
     * initials that occur in the full list get a key.
     */
    private Map<Character, Integer> letterPositions = new HashMap<>();

    private static final String countryPathRoot = "country_code";
    private static final String allCountriesPath = countryPathRoot + File.separator + "country_code_ch.txt";
    private static final String commonCountriesPath = countryPathRoot + File.separator + "common_used_country_code_ch.txt";

    /**
     * One row of the list: a country or, with empty dial code and sort key, a header whose text is
     * held in countryName.
     */
    private class CountryEntry {
        private String dialCode;        // 区号
        private String countryName;     // 国家名
        private String sortKey;         // 排序键

        CountryEntry(String dialCode, String countryName, String sortKey) {
            this.dialCode = dialCode;
            this.countryName = countryName;
            this.sortKey = sortKey;
        }

        /**
         * Reads the short keys c, n and p of one JSON element from the asset files.
         */
        CountryEntry(JSONObject data) {
            this.dialCode = data.getString("c");
            this.countryName = data.getString("n");
            this.sortKey = data.getString("p");
        }

        public String getDialCode() {
            return dialCode;
        }

        public String getCountryName() {
            return countryName;
        }

        public String getSortKey() {
            return sortKey;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_country_code);
        setTitleRes(R.string.select_country_code_title);

        this.countryList = findViewById(R.id.rv_country_list);
        this.countryList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is attached while countries is still empty; notifyDataSetChanged at the end
        // of onCreate makes it show the rows added below.
        CountryAdapter countryAdapter = new CountryAdapter();
        this.countryList.setAdapter(countryAdapter);
        this.countryList.addItemDecoration(new ListDividerDecoration(this, 1));

        // (UI里右侧的那个小选字) 26个字母
        RecyclerView letterList = findViewById(R.id.rv_letter_index);
        letterList.setLayoutManager(new LinearLayoutManager(this));
        LetterAdapter letterAdapter = new LetterAdapter();
        letterList.setAdapter(letterAdapter);

        // (UI里右侧的那个小选字) 滑动本身
        letterList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {

                // 点击了 rv 上的什么东西
                scrollToLetter(rv, e);

                // Returning true claims the whole gesture, so its later events go to onTouchEvent
                // instead of the strip's own handling.
                return true;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                scrollToLetter(rv, e);
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });

        // 国家列表 --->
        //      0 标题
        countries.add(new CountryEntry("", getString(R.string.country_common_header), ""));
        JSONArray countryArray;
        //      1 常用栏目
        countryArray = readCountryArray(commonCountriesPath);
        // Common countries keep file order and get no letter headers or letterPositions entries.
        for (Object country : countryArray) {
            countries.add(new CountryEntry((JSONObject) country));
        }
        //      2 所有国家
        countryArray = readCountryArray(allCountriesPath);
        ArrayList<CountryEntry> allCountries = new ArrayList<>();
        for (Object country : countryArray) {
            allCountries.add(new CountryEntry((JSONObject) country));
        }
        // Sorting is by sortKey, ignoring case, not by the shown name.
        Collections.sort(allCountries, new Comparator() {
            @Override
            public int compare(Object a, Object b) {
                return compareByName((CountryEntry)a, (CountryEntry)b);
            }

            public int compareByName(CountryEntry a, CountryEntry b) {
                return a.getSortKey().compareToIgnoreCase(b.getSortKey());
            }
        });
        // Initial of the current group; '0' only starts the loop so the first sorted entry opens a
        // group, and each change of initial adds one header.
        char letter = '0';
        for (CountryEntry e : allCountries) {
            // Needs a non-empty sort key. Example: with the title row and five common rows,
            // countries holds six entries, so the first initial, say 'A', is stored at position 6,
            // its header goes there and its first country lands at 7.
            if (e.getSortKey().toUpperCase().charAt(0) != letter) {
                letter = e.getSortKey().toUpperCase().charAt(0);

                // 该字母对应的国家列表 相对应的 开始位置
                this.letterPositions.put(letter, countries.size());

                countries.add(new CountryEntry("", String.valueOf(letter), ""));
            }
            countries.add(e);
        }

        countryAdapter.notifyDataSetChanged();
    }


    /**
     * Maps a touch on the strip to a letter and scrolls the country list so that letter's header,
     * or that of the next later letter that has one, is at the top. Example: touching 'X' when no
     * sort key starts with X but some start with Y scrolls to the Y header; if no later letter has
     * a header, nothing moves. Only press and move events act.
     */
    private void scrollToLetter(RecyclerView rv, MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN
                || e.getAction() == MotionEvent.ACTION_MOVE) {           // 按下，移动
            // The child under the finger is found from the touch coordinates; a touch outside
            // every row gives null and is ignored.
            View view = rv.findChildViewUnder(e.getX(), e.getY());
            if (view == null)
                return;

            TextView letterView = view.findViewById(R.id.tv_item_text);

            int index = -1;
            for (int i = 0; i < LETTERS.length; i++) {
                if (LETTERS[i] == letterView.getText().charAt(0)) {
                    index = i;
                    break;
                }
            }

            if (index == -1)
                return;

            for (int i = index; i < LETTERS.length; i++) {
                if (letterPositions.containsKey(LETTERS[i])) {
                    ((LinearLayoutManager)countryList.getLayoutManager())
                            .scrollToPositionWithOffset(letterPositions.get(LETTERS[i]), 0);
                    break;
                }
            }
        }
    }

    /**
     * Draws countries with two view types chosen by getItemViewType: header rows with one text,
     * country rows with name and dial code.
     */
    private class CountryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int itemType = 0;
        private final int headerType = 1;

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == headerType) {
                return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_country_header, parent, false));
            } else {
                return new CountryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_country_code, parent, false));
            }
        }

        private class HeaderViewHolder extends RecyclerView.ViewHolder {
            TextView headerText;

            HeaderViewHolder(@NonNull View itemView) {
                super(itemView);
                headerText = itemView.findViewById(R.id.tv_item_text);
            }
        }

        private class CountryViewHolder extends RecyclerView.ViewHolder {
            TextView nameView, codeView;

            CountryViewHolder(@NonNull View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.tv_item_text);
                codeView = itemView.findViewById(R.id.tv_country_code);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof HeaderViewHolder) {
                HeaderViewHolder entityHolder = (HeaderViewHolder)holder;
                entityHolder.headerText.setText(countries.get(position).getCountryName());
            } else {
                if (holder instanceof CountryViewHolder) {
                    CountryViewHolder entityHolder = (CountryViewHolder)holder;
                    entityHolder.nameView.setText(countries.get(position).getCountryName());
                    entityHolder.codeView.setText("+" + countries.get(position).getDialCode());

                    // The listener is set again on every bind so a recycled row answers for its
                    // current country. The extra is the shown code text including the added '+',
                    // so dial code 44 is returned as "+44".
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent data = new Intent();
                            data.putExtra("INTENT_KEY_COUNTRY_CODE", entityHolder.codeView.getText());
                            setResult(RESULT_OK, data);
                            finish();
                        }
                    });
                }

            }
        }

        @Override
        public int getItemCount() {
            return countries == null ? 0 : countries.size();
        }

        @Override
        public int getItemViewType(int position) {
            // TextUtils.isEmpty also counts null as empty, so an entry whose JSON lacks c is drawn
            // as a header too.
            if (TextUtils.isEmpty(countries.get(position).getDialCode())) {     // 标题
                return headerType;
            } else {
                return itemType;
            }
        }
    }

    /**
     * Fills the alphabet strip with one row per entry of LETTERS, whether or not any country
     * starts with that letter.
     */
    private class LetterAdapter extends RecyclerView.Adapter {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new LetterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_country_letter, parent, false));
        }

        private class LetterViewHolder extends RecyclerView.ViewHolder {
            public TextView letterView;

            LetterViewHolder(@NonNull View itemView) {
                super(itemView);
                letterView = itemView.findViewById(R.id.tv_item_text);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            LetterViewHolder letterHolder = (LetterViewHolder)holder;
            letterHolder.letterView.setText(String.valueOf(LETTERS[position]));
        }

        @Override
        public int getItemCount() {
            return LETTERS.length;
        }
    }

    /**
     * Reads an asset as UTF-8 text and parses it as a JSON array of country objects; any failure
     * in reading or parsing is rethrown as an AssertionError, so onCreate never goes on without
     * the list.
     */
    private JSONArray readCountryArray(String path) {
        try {
            String str = FileUtil.readFromAssets(AppManager.getInstance().getContext(), path, Charset.forName("UTF-8"));
            return JSONArray.parseArray(str);
        } catch (Exception e) {
            throw new AssertionError("Read assets error. Impossible things are happening today.");
        }
    }

}
