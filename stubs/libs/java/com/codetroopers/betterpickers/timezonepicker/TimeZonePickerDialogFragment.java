// Stand-in for the betterpickers library (its served build needs the old support library): an AndroidX
// DialogFragment listing every java.util.TimeZone id with its offset; tapping one reports it to the
// listener and closes the dialog. Arguments: "bundle_event_start_time" (ms, the instant offsets are
// shown for; default now) and "bundle_event_time_zone" (the zone to scroll to).
package com.codetroopers.betterpickers.timezonepicker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

public class TimeZonePickerDialogFragment extends DialogFragment {

    public interface OnTimeZoneSetListener {
        void onTimeZoneSet(TimeZoneInfo tzi);
    }

    private OnTimeZoneSetListener listener;

    public void setOnTimeZoneSetListener(OnTimeZoneSetListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        final long time = args != null && args.containsKey("bundle_event_start_time")
                ? args.getLong("bundle_event_start_time") : System.currentTimeMillis();
        String current = args == null ? null : args.getString("bundle_event_time_zone");
        final String[] ids = TimeZone.getAvailableIDs();
        List<String> rows = new ArrayList<>();
        for (String id : ids) {
            rows.add(id + " (" + new TimeZoneInfo(TimeZone.getTimeZone(id), time).getGmtDisplayName(getContext()) + ")");
        }
        ListView list = new ListView(requireContext());
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, rows));
        int sel = current == null ? -1 : Arrays.asList(ids).indexOf(current);
        if (sel >= 0) list.setSelection(sel);
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (listener != null) listener.onTimeZoneSet(new TimeZoneInfo(TimeZone.getTimeZone(ids[position]), time));
            dismiss();
        });
        return list;
    }
}
