/*
 * Adapts a list of option strings into rows for a single-choice list, one row per string, each
 * with a title and a radio button. The row at the position set through setSelected is checked and
 * every other row is unchecked. A parallel colour list may tint each row's background by position.
 * Rows are recycled through a view holder, so each call to getView resets the background, text
 * colour, text and check state before applying any colour.
 */
package com.melvovex.trexa.PDFControls;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melvovex.trexa.R;
import com.melvovex.trexa.eFormApp.entity.OptionItemColor;
import com.melvovex.trexa.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ComboAdapter extends ArrayAdapter<String> {
    private List<String> fItems = new ArrayList<>();
    /**
     * Parallel to fItems by position; it may be shorter, or null when the caller passes null.
     */
    private List<OptionItemColor> colorItems = new ArrayList<>();
    /**
     * Stays -1 until setSelected is called, and -1 matches no row, so no row is checked.
     */
    private int selectedItem = -1;
    private Context context;

    /**
     * The super constructor gets no items, so getCount and getItem are overridden to read fItems
     * instead of the ArrayAdapter's own list.
     */
    public ComboAdapter(@NonNull Context context, List<String> stringList, List<OptionItemColor> colorList) {
        super(context, R.layout.e_form_combo_item);
        this.context = context;
        this.fItems = stringList;
        this.colorItems = colorList;
    }

    public void setSelected(int selected) {
        selectedItem = selected;
    }

    @Override
    public int getCount() {
        return fItems.size();
    }

    @Nullable
    @Override
    public String getItem(int position) {
        return fItems.get(position);
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            holder = new Holder();
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.e_form_combo_item, parent, false);
            holder.title = (TextView) convertView.findViewById(com.trexa.eform.R.id.title_txvw);
            holder.check = convertView.findViewById(R.id.checkbox);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        // A recycled row may still carry the previous row's colour, so the background is reset
        // before any new colour is applied.
        convertView.setBackgroundResource(android.R.color.transparent);
        holder.title.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
        holder.title.setText(fItems.get(position));
        if (position == selectedItem) {
            holder.check.setChecked(true);
        } else {
            holder.check.setChecked(false);
        }

        // Color.parseColor throws on a malformed string; the exception is logged and the row keeps
        // its transparent background.
        try {
            OptionItemColor itemColor = getColor(position);
            if (itemColor != null) {
                if (Utils.validStr(itemColor.getBackgroundColor()))
                    convertView.setBackgroundColor(Color.parseColor(itemColor.getBackgroundColor()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    public OptionItemColor getColor(int position) {
        // Positions beyond the end of the colour list, or an empty or null list, give null, so
        // those rows get no colour.
        if (colorItems != null && colorItems.size() > 0 && position < colorItems.size()) {
            return colorItems.get(position);
        }
        return null;
    }

    /**
     * Cached in the row's tag so findViewById runs only when a row is first inflated.
     */
    static class Holder {
        TextView title;
        RadioButton check;
    }
}
