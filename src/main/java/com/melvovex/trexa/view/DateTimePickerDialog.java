/*
 * Shows a title-less dialog with Date and Time tabs that both edit one Date held in selectedDate.
 * It starts from the given date, or from the current time when that date is null. Each picker
 * listener copies selectedDate into a new Calendar, overwrites only its own fields and stores the
 * result, so a date change keeps the chosen time and a time change keeps the chosen date. OK
 * dismisses the dialog and hands selectedDate to the listener, while Cancel only dismisses.
 */
package com.melvovex.trexa.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TabHost;
import android.widget.TimePicker;

import com.melvovex.trexa.R;

import java.util.Calendar;
import java.util.Date;

public class DateTimePickerDialog extends Dialog {
    private Date selectedDate;
    private OnDateTimeChangeListener listener;
    private DatePicker datePicker;
    private TimePicker timePicker;

    public DateTimePickerDialog(@NonNull Context context, Date date, OnDateTimeChangeListener listener) {
        super(context);
        this.selectedDate = date;
        this.listener = listener;
        init();
    }

    private void init() {
        if (selectedDate == null) selectedDate = new Date();
        // This has to run before setContentView, because requesting a window feature after content
        // is set throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.date_time_picker_dlg, null);
        setContentView(view);

        datePicker = (DatePicker) view.findViewById(R.id.date_picker);
        datePicker.setCalendarViewShown(false);
        datePicker.setSpinnersShown(true);

        // Calendar months are zero-based, which is what DatePicker.init expects, so a July date
        // passes month 6.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(selectedDate);

        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker datePicker, int i, int i2, int i3) {
                        // Only year, month and day are replaced. For example, 10:30 on 5 March
                        // followed by picking 7 April gives 10:30 on 7 April, with seconds and
                        // milliseconds kept.
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(selectedDate);
                        calendar.set(Calendar.YEAR, i);
                        calendar.set(Calendar.MONTH, i2);
                        calendar.set(Calendar.DAY_OF_MONTH, i3);
                        selectedDate = calendar.getTime();
                    }
                });

        timePicker = (TimePicker) view.findViewById(R.id.time_picker);
        // The display uses 12 hours, but the setters still take HOUR_OF_DAY from 0 to 23, so 15
        // shows as 3 PM.
        timePicker.setIs24HourView(false);
        // setHour and setMinute exist from API 23 onward; older devices use setCurrentHour and
        // setCurrentMinute with the same 0 to 23 hour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(calendar.get(Calendar.MINUTE));
        } else {
            timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        }
        // The listener is attached after the initial hour and minute are set, so setting them
        // doesn't rewrite selectedDate.
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int i, int i2) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(selectedDate);

                // Only the hour and minute change; the date, seconds and milliseconds of
                // selectedDate stay as they were.
                calendar.set(Calendar.HOUR_OF_DAY, i);
                calendar.set(Calendar.MINUTE, i2);
                selectedDate = calendar.getTime();
            }
        });


        TabHost tabHost = (TabHost) view.findViewById(R.id.tabHost);
        // setup() is required before addTab when the TabHost is found with findViewById.
        tabHost.setup();
        TabHost.TabSpec datePickerTab = tabHost.newTabSpec("Date");
        datePickerTab.setIndicator("Date");
        datePickerTab.setContent(R.id.date_tab);

        TabHost.TabSpec timePickerTab = tabHost.newTabSpec("Time");
        timePickerTab.setIndicator("Time");
        timePickerTab.setContent(R.id.time_tab);

        // The Date tab is added first, so it is the one shown when the dialog opens.
        tabHost.addTab(datePickerTab);
        tabHost.addTab(timePickerTab);


        view.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });


        view.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener receives whatever the last picker change left in selectedDate.
                dismiss();
                listener.onTimeSet(selectedDate);
            }
        });
    }

    public interface OnDateTimeChangeListener {
        void onTimeSet(Date date);
    }
}
