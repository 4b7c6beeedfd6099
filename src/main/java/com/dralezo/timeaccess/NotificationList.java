/*
 * Shows the stored activity log as a list grouped under date headers, with a date-driven search.
 * onCreate reads a JSON array of title/body maps from shared preferences and reverses it. It wraps
 * each entry in a LogPojo and groups entries into one MySection per distinct third title word, all
 * hosted by a single SectionedRecyclerViewAdapter. onCreateOptionsMenu wires the toolbar
 * SearchView so that tapping search or its close button opens a date picker whose choice becomes
 * the query, and every query change filters each section by title. A flat filterable adapter and a
 * date comparator for sections are also defined here.
 */
package com.dralezo.timeaccess;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NotificationList extends AppCompatActivity {

    RecyclerView recyclerView;
    NotificationListAdapter notificationListAdapter;
    /**
     * Stored entries as maps with "title" and "body" keys, reversed in onCreate so the last stored
     * entry comes first.
     */
    List<Map<String, String>> notifList;
    SharedPreferences prefs;
    private Gson gson;
    List<MySection> sections = new ArrayList<>();
    /**
     * Created at construction so onCreate, which adds the sections, and the search listener, which
     * filters them, both work on this one adapter.
     */
    SectionedRecyclerViewAdapter sectionAdapter = new SectionedRecyclerViewAdapter();

    /**
     * Distinct header words in order of first appearance; since notifList is reversed first, the
     * sections follow that reversed order.
     */
    List<String> headers = new ArrayList<>();
    /**
     * One LogPojo per notifList entry at the same index, holding only title and body.
     */
    List<LogPojo> logList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        Typeface typeface = ResourcesCompat.getFont(this, R.font.google_sans);

        prefs = getSharedPreferences(getResources().getString(R.string.prefs), Context.MODE_PRIVATE);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar_layout);
        collapsingToolbarLayout.setTitle("ACTIVITY LOGS");
        collapsingToolbarLayout.setExpandedTitleColor(Color.parseColor("#ffffff"));
        collapsingToolbarLayout.setCollapsedTitleTextColor(Color.parseColor("#ffffff"));
        Typeface typeface2 = ResourcesCompat.getFont(this, R.font.rec);

        collapsingToolbarLayout.setCollapsedTitleTypeface(typeface);
        collapsingToolbarLayout.setExpandedTitleTypeface(typeface2);
        collapsingToolbarLayout.setCollapsedTitleTextAppearance(R.style.CustomTA);

        gson = new Gson();

        // An empty default makes Gson return null rather than throw, and the null check below
        // turns that into an empty list.
        String json = prefs.getString("notifs", "");
        prefs = getSharedPreferences(getResources().getString(R.string.prefs), Context.MODE_PRIVATE);
        // The anonymous TypeToken subclass keeps the generic type List<Map<String, String>> at
        // runtime, so Gson builds string maps instead of its default object types.
        Type type = new TypeToken<List<Map<String, String>>>() {
        }.getType();
        notifList = gson.fromJson(json, type);
        // nothing stored yet
        if (notifList == null) {
            notifList = new ArrayList<>();
        }
        // Reverses in place, so the loops below and every section list entries from the end of the
        // stored array backwards.
        Collections.reverse(notifList);


        // Copies only title and body; any other keys in a stored map are dropped.
        for (int i = 0; i < notifList.size(); i++) {
            LogPojo myData = new LogPojo();
            Map<String, String> hm = notifList.get(i);
            myData.setBody(hm.get("body"));
            myData.setTitle(hm.get("title"));

            logList.add(myData);
        }

        // the third word of a title is the date used as section header
        for (int i = 0; i < notifList.size(); i++) {
            String header = notifList.get(i).get("title");
            // Splitting on single spaces and reading index 2 requires at least three words in
            // every stored title.
            String[] split = header.split(" ");
            header = split[2];
            // A linear contains check keeps headers unique while preserving first-seen order.
            if (!headers.contains(header))
                headers.add(header);
        }
        // For each header, scans all entries and collects those whose third title word equals it,
        // so each entry lands in exactly one section and keeps its reversed order there. Example:
        // "A B 01/03/2024 09:00" and "A C 01/03/2024 17:00" both go under header 01/03/2024.
        for (int i = 0; i < headers.size(); i++) {
            List<LogPojo> childList = new ArrayList<>();
            for (int j = 0; j < logList.size(); j++) {
                String childHeader = logList.get(j).getTitle();
                String[] splithdr = childHeader.split(" ");
                childHeader = splithdr[2];

                if (headers.get(i).equals(childHeader))
                    childList.add(logList.get(j));

            }


            // Sections are added in header order without explicit keys; the search listener later
            // reaches them through the adapter's section map.
            sectionAdapter.addSection(new MySection(childList, headers.get(i)));
        }


        RecyclerView notificationsRecycler = findViewById(R.id.notificationsRecycler);
        notificationsRecycler.setLayoutManager(new LinearLayoutManager(SBJRealtime.getContext()));
        notificationsRecycler.setAdapter(sectionAdapter);


    }


    /**
     * One date group in the sectioned list: a header showing dateText above rows bound from
     * filteredList, the subset of itemList matching the current search.
     */
    class MySection extends Section implements FilterableSection {

        String dateText;
        List<LogPojo> itemList = new ArrayList<>();
        List<LogPojo> filteredList;

        public MySection(List<LogPojo> list, String text) {
            super(SectionParameters.builder()
                    .itemResourceId(R.layout.list_item1)
                    .headerResourceId(R.layout.section_header)
                    .build());
            itemList = list;
            // A separate list, so filter can clear and refill it without touching itemList, which
            // stays the full set used for restoring.
            filteredList = new ArrayList<>(list);
            dateText = text;
        }

        @Override
        public int getContentItemsTotal() {
            return filteredList.size(); // number of items of this section
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            // return a custom instance of ViewHolder for the items of this section
            return new MyItemViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            MyItemViewHolder itemHolder = (MyItemViewHolder) holder;

            // position is relative to this section, so it indexes filteredList directly.
            LogPojo mydata = filteredList.get(position);

            // Holders are reused across rows, so the icon is hidden first; otherwise a row whose
            // label matches no keyword would keep the previous row's icon.
            itemHolder.arrow.setVisibility(View.INVISIBLE);

            // The word count decides which words form the label and which is the time. In a
            // four-word title the word at index 2 is the header word onCreate grouped by, so the
            // row leaves it out.
            String[] odtCurr = mydata.getTitle().split(" ");
            String tvTitle, tvDate;
            // Example: "Check In 01/03/2024 14:05" gives label "Check In" and time "02:05 PM" in
            // an English locale.
            if (odtCurr.length == 4) {
                tvTitle = odtCurr[0] + " " + odtCurr[1];
                String shift = odtCurr[2];
                tvDate = odtCurr[3];
                // Parsing with HH:mm and formatting with hh:mm aa turns 24-hour text into 12-hour
                // text with an AM/PM marker, both in the default locale. If parsing fails the
                // exception is swallowed and the raw word is shown.
                SimpleDateFormat parseFormat = new SimpleDateFormat("HH:mm");
                try {
                    Date date = parseFormat.parse(tvDate);
                    SimpleDateFormat displayForma = new SimpleDateFormat("hh:mm aa");
                    String datePRoper = displayForma.format(date);
                    tvDate = datePRoper;
                } catch (ParseException e) {
                }

            } else if (odtCurr.length == 3) {
                // An all-letter second word is part of the label, e.g. "Check Out 18:30" shows
                // "18:30" unformatted; otherwise only the first word is the label and the third
                // word is reformatted as a time.
                if (odtCurr[1].matches("^[a-zA-Z]*$")) {
                    tvTitle = odtCurr[0] + " " + odtCurr[1];
                    tvDate = odtCurr[2];

                } else {
                    tvTitle = odtCurr[0];
                    String shift = odtCurr[1];
                    tvDate = odtCurr[2];
                    SimpleDateFormat parseFormat = new SimpleDateFormat("HH:mm");
                    try {
                        Date date = parseFormat.parse(tvDate);
                        SimpleDateFormat displayForma = new SimpleDateFormat("hh:mm aa");
                        String datePRoper = displayForma.format(date);
                        tvDate = datePRoper;
                    } catch (ParseException e) {
                    }
                }

            } else if (odtCurr.length == 2) {
                // With two words there is no time to show; an all-letter second word joins the
                // label, otherwise it is dropped.
                if (odtCurr[1].matches("^[a-zA-Z]*$")) {
                    tvTitle = odtCurr[0] + " " + odtCurr[1];
                    tvDate = "";
                } else {
                    tvTitle = odtCurr[0];
                    String shift = odtCurr[1];
                    tvDate = "";
                }
            } else if (odtCurr.length == 1) {
                tvTitle = odtCurr[0];
                tvDate = "";
            } else {
                tvTitle = "";
                tvDate = "";
            }

            // Keywords are checked in this order and at most one icon is shown; a label matching
            // none leaves the icon hidden.
            if (tvTitle.contains("Check In")) {
                // The getDrawable overload taking a theme exists from API 21; older devices use
                // the single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    itemHolder.arrow.setImageDrawable(getResources().getDrawable(R.drawable.inarrow, getApplicationContext().getTheme()));
                } else {
                    itemHolder.arrow.setImageDrawable(getResources().getDrawable(R.drawable.inarrow));
                }
                itemHolder.arrow.setVisibility(View.VISIBLE);

            } else if (tvTitle.contains("Check Out")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    itemHolder.arrow.setImageDrawable(getResources().getDrawable(R.drawable.outarrow, getApplicationContext().getTheme()));
                } else {
                    itemHolder.arrow.setImageDrawable(getResources().getDrawable(R.drawable.outarrow));
                }
                itemHolder.arrow.setVisibility(View.VISIBLE);

            } else if (tvTitle.contains("Manual Punch")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    itemHolder.arrow.setImageDrawable(getResources().getDrawable(R.drawable.manualicon, getApplicationContext().getTheme()));
                } else {
                    itemHolder.arrow.setImageDrawable(getResources().getDrawable(R.drawable.manualicon));
                }
                itemHolder.arrow.setVisibility(View.VISIBLE);

            }

            itemHolder.tv1.setText(tvTitle);
            itemHolder.tv2.setText(mydata.getBody());

            itemHolder.tvDate.setText(tvDate);

        }

        @Override
        public void filter(final String text) {
            if (TextUtils.isEmpty(text)) {
                filteredList.clear();
                filteredList.addAll(itemList);
                setVisible(true);
            } else {
                filteredList.clear();
                for (LogPojo item : itemList) {
                    if (item.getTitle().toLowerCase(Locale.getDefault())
                            .contains(text.toLowerCase(Locale.getDefault())))
                        filteredList.add(item);
                }

                // A section with no matches is hidden entirely, header included, so dates without
                // results drop out of the list.
                setVisible(!filteredList.isEmpty());
            }
        }

        @Override
        public void onBindHeaderViewHolder(final RecyclerView.ViewHolder holder) {
            SectionViewHolder headerHolder = (SectionViewHolder) holder;

            // The header shows the date word this section was built from, unaffected by filtering.
            headerHolder.name.setText(dateText);
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new SectionViewHolder(view);
        }

        public class SectionViewHolder extends RecyclerView.ViewHolder {

            TextView name;


            public SectionViewHolder(View itemView) {
                super(itemView);

                name = itemView.findViewById(R.id.section);

            }
        }

        /**
         * Looks up the row views once per holder so binding avoids repeated findViewById calls.
         */
        class MyItemViewHolder extends RecyclerView.ViewHolder {

            TextView tv1, tv2, tvDate;
            ImageView arrow;

            public MyItemViewHolder(View itemView) {
                super(itemView);
                arrow = itemView.findViewById(R.id.imageView7);
                tv1 = itemView.findViewById(R.id.tvTitle);
                tv2 = itemView.findViewById(R.id.tvbody);
                tvDate = itemView.findViewById(R.id.tvDate);

            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.example_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) searchItem.getActionView();
        // The SearchView's inner text field and close button are found by their AppCompat ids so
        // their colours and click handling can be changed.
        EditText editText = searchView.findViewById(R.id.search_src_text);
        int textColor = getResources().getColor(R.color.white);
        editText.setTextColor(textColor);
        int hint = getResources().getColor(R.color.white);
        editText.setHintTextColor(hint);
        ImageView closeButton = searchView.findViewById(R.id.search_close_btn);
        // This listener replaces the close button's default handling: closing clears the query and
        // immediately offers a new date.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing without submitting lets the change listener reset every section to show
                // all entries before a new date is picked.
                searchView.setQuery("", false);
                searchView.clearFocus();

                // The picker opens on today's date.
                final Calendar cal = Calendar.getInstance();
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog.OnDateSetListener dpd = new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthO,
                                          int dayOfMonth) {
                        // DatePicker months are zero-based, so one is added. Day and month are
                        // zero-padded to match the dd/MM/yyyy header words: 5 March 2024 arrives
                        // as monthO 2 and becomes "05/03/2024".
                        monthO = monthO + 1;
                        String month = (monthO < 10) ? "0" + (monthO) : String.valueOf(monthO);
                        String day = (dayOfMonth < 10) ? "0" + dayOfMonth : String.valueOf(dayOfMonth);
                        String DateSelected = day + "/" + month + "/" + year;
                        // Setting the text fires onQueryTextChange, which does the filtering; the
                        // submit it also requests is left to SearchView's default handling.
                        searchView.setQuery(DateSelected, true);
                    }
                };
                DatePickerDialog dpDialog = new DatePickerDialog(NotificationList.this, dpd, year, month, day);
                dpDialog.show();
            }
        });
        // Expanding the search field runs the same clear-and-pick sequence as the close button.
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                searchView.setQuery("", false);
                searchView.clearFocus();
                final Calendar cal = Calendar.getInstance();
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog.OnDateSetListener dpd = new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthO,
                                          int dayOfMonth) {
                        monthO = monthO + 1;
                        String month = (monthO < 10) ? "0" + (monthO) : String.valueOf(monthO);
                        String day = (dayOfMonth < 10) ? "0" + dayOfMonth : String.valueOf(dayOfMonth);
                        String DateSelected = day + "/" + month + "/" + year;
                        searchView.setQuery(DateSelected, true);
                    }
                };
                DatePickerDialog dpDialog = new DatePickerDialog(NotificationList.this, dpd, year, month, day);

                dpDialog.show();
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String query) {
                // Returning false leaves submit to SearchView's default handling; filtering
                // already happened on the text change.
                return false;
            }


            @Override
            public boolean onQueryTextChange(final String query) {
                // Iterates a copy of the section map; only sections implementing FilterableSection
                // are filtered, each updating its own filteredList and visibility.
                for (Section section : sectionAdapter.getCopyOfSectionsMap().values()) {
                    if (section instanceof FilterableSection) {
                        ((FilterableSection) section).filter(query);
                    }
                }

                // Item counts and visibility of several sections change at once, so the whole
                // adapter is refreshed rather than single positions.
                sectionAdapter.notifyDataSetChanged();

                return true;

            }
        });
        return true;
    }

    /**
     * Lets the search listener filter sections without depending on MySection's concrete type.
     */
    interface FilterableSection {
        void filter(final String text);
    }


    /**
     * Orders sections by dateText parsed as dd/MM/yyyy, earliest first: "05/03/2024" sorts before
     * "12/03/2024". The fixed English locale keeps parsing independent of device settings.
     */
    public static class CustomComparator implements Comparator<MySection> {

        @Override
        public int compare(MySection o1, MySection o2) {
            String dateText1 = o1.dateText;
            String dateText2 = o2.dateText;

            Date date1 = null;
            Date date2 = null;
            try {
                date1 = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).parse(dateText1);
                date2 = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).parse(dateText2);

                System.out.println(date1);
                System.out.println(date2);

            } catch (Exception e) {

            }
            return date1.compareTo(date2);
        }

    }


    /**
     * A flat, ungrouped adapter over the raw stored maps, using the same row layout as MySection
     * and a Filter on titles.
     */
    class NotificationListAdapter extends RecyclerView.Adapter<NotificationListAdapter.VH> implements Filterable {

        private List<Map<String, String>> notifList;
        private List<Map<String, String>> notifListFull;

        public NotificationListAdapter(List<Map<String, String>> notif) {
            notifList = notif;
            // This copy is the full set restored when the filter is cleared; notifList itself is
            // emptied and refilled by publishResults.
            notifListFull = new ArrayList<>(notifList);
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item1, parent, false);
            VH vh = new VH(view);
            return vh;
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            Map<String, String> hm = notifList.get(position);

            // Hidden first because holders are reused; the icon rules below may show it again.
            holder.arrow.setVisibility(View.INVISIBLE);

            Log.d("TAG", "perform " + notifList.get(position).get("title"));
            String odt = hm.get("title");
            Log.d("TAG", "onBindViewHolder: " + odt);

            String[] odtCurr = odt.split(" ");
            System.out.println(Arrays.toString(odtCurr));

            String tvTitle, tvDate;

            // Same word-count cases as in MySection, but here the word at index 2, or index 1 of a
            // three-word title with a non-letter second word, is appended after the time. Example:
            // "A B X 14:05" shows label "A B" and "02:05 PM X".
            if (odtCurr.length == 4) {
                tvTitle = odtCurr[0] + " " + odtCurr[1];
                String shift = odtCurr[2];
                tvDate = odtCurr[3];
                SimpleDateFormat parseFormat = new SimpleDateFormat("HH:mm");
                try {
                    Date date = parseFormat.parse(tvDate);
                    SimpleDateFormat displayForma = new SimpleDateFormat("hh:mm aa");
                    String datePRoper = displayForma.format(date);
                    tvDate = datePRoper;
                } catch (ParseException e) {
                }

                tvDate = tvDate + " " + odtCurr[2];
            } else if (odtCurr.length == 3) {
                if (odtCurr[1].matches("^[a-zA-Z]*$")) {
                    tvTitle = odtCurr[0] + " " + odtCurr[1];
                    tvDate = odtCurr[2];

                } else {
                    tvTitle = odtCurr[0];
                    String shift = odtCurr[1];
                    tvDate = odtCurr[2];
                    SimpleDateFormat parseFormat = new SimpleDateFormat("HH:mm");
                    try {
                        Date date = parseFormat.parse(tvDate);
                        SimpleDateFormat displayForma = new SimpleDateFormat("hh:mm aa");
                        String datePRoper = displayForma.format(date);
                        tvDate = datePRoper;
                    } catch (ParseException e) {
                    }
                    tvDate = tvDate + " " + shift;
                }

            } else if (odtCurr.length == 2) {
                // With two words, an all-letter second word joins the label and the date field
                // shows a single space; otherwise that second word follows a leading space.
                if (odtCurr[1].matches("^[a-zA-Z]*$")) {
                    tvTitle = odtCurr[0] + " " + odtCurr[1];
                    tvDate = " ";
                } else {
                    tvTitle = odtCurr[0];
                    String shift = odtCurr[1];
                    tvDate = " " + shift;
                }
            } else if (odtCurr.length == 1) {
                tvTitle = odtCurr[0];
                tvDate = "";
            } else {
                tvTitle = "";
                tvDate = "";
            }

            if (tvTitle.contains("Check In")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    holder.arrow.setImageDrawable(getResources().getDrawable(R.drawable.inarrow, getApplicationContext().getTheme()));
                } else {
                    holder.arrow.setImageDrawable(getResources().getDrawable(R.drawable.inarrow));
                }
                holder.arrow.setVisibility(View.VISIBLE);

            } else if (tvTitle.contains("Check Out")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    holder.arrow.setImageDrawable(getResources().getDrawable(R.drawable.outarrow, getApplicationContext().getTheme()));
                } else {
                    holder.arrow.setImageDrawable(getResources().getDrawable(R.drawable.outarrow));
                }
                holder.arrow.setVisibility(View.VISIBLE);

            } else if (tvTitle.contains("Manual Punch")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    holder.arrow.setImageDrawable(getResources().getDrawable(R.drawable.manualicon, getApplicationContext().getTheme()));
                } else {
                    holder.arrow.setImageDrawable(getResources().getDrawable(R.drawable.manualicon));
                }
                holder.arrow.setVisibility(View.VISIBLE);

            }

            holder.tv1.setText(tvTitle);
            holder.tv2.setText(hm.get("body"));

            holder.tvDate.setText(tvDate);

        }

        @Override
        public int getItemCount() {
            return notifList.size();
        }

        @Override
        public Filter getFilter() {
            return notifFilter;
        }


        /**
         * Filter runs performFiltering on a worker thread and publishResults on the main thread,
         * so notifList is only changed on the main thread.
         */
        private Filter notifFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                List<Map<String, String>> filteredList = new ArrayList<>();
                // A null or empty constraint returns the full copy taken in the constructor.
                if (constraint == null || constraint.length() == 0) {
                    filteredList.addAll(notifListFull);
                } else {
                    // The pattern is lower-cased and trimmed, so " In " matches any title
                    // containing "in" in any case.
                    String filterpattern = constraint.toString().toLowerCase().trim();
                    // Matches are taken from notifList, the list currently shown, rather than from
                    // notifListFull.
                    for (Map<String, String> item : notifList) {
                        if (item.get("title").toLowerCase().contains(filterpattern))
                            filteredList.add(item);
                    }


                }
                FilterResults results = new FilterResults();
                results.values = filteredList;
                Log.d("TAG", "performFiltering: " + results.values);


                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // Clears and refills the same list the adapter reads, then refreshes every row.
                notifList.clear();
                notifList.addAll((List) results.values);

                notifyDataSetChanged();

            }
        };

        /**
         * Holds the row's icon and three text views, found once when the row is created.
         */
        public class VH extends RecyclerView.ViewHolder {
            TextView tv1, tv2, tvDate;
            ImageView arrow;

            public VH(View itemView) {
                super(itemView);

                arrow = itemView.findViewById(R.id.imageView7);
                tv1 = itemView.findViewById(R.id.tvTitle);
                tv2 = itemView.findViewById(R.id.tvbody);
                tvDate = itemView.findViewById(R.id.tvDate);

            }
        }
    }
}
