/*
 * Supplies rows for a dropdown of suggested system users, showing each user's full name, email and
 * a round thumbnail loaded over the network. The adapter keeps its own list, which setResult
 * replaces, and getCount, getItem and getView all read that list instead of the base
 * ArrayAdapter's storage. Filtering is handed to a SystemUserFilter built with this adapter. The
 * server URL and access token are read once, at construction, and reused for every thumbnail
 * request.
 */
package com.melvovex.trexa.adapter;

import android.content.Context;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovex.trexa.R;
import com.melvovex.trexa.common.Prefs;
import com.melvovex.trexa.common.SystemUserFilter;
import com.melvovex.trexa.utils.CircleTransform;
import com.melvovex.trexa.utils.Utils;
import com.melvovex.trexa.web.NetWorkUtils;
import com.melvovex.trexa.web.response.SystemUser;

import java.util.ArrayList;
import java.util.List;

/**
 * User suggestion adapter.
 */
public class UserSuggestionAdapter extends ArrayAdapter<SystemUser> {

  private String baseURL;

  private String token;

  private Context context;

  private SystemUserFilter filter;

  /**
   * getCount and getItem read this list, not the ArrayAdapter's internal one.
   */
  private List<SystemUser> items = new ArrayList<>();

  private int dimen = 52;

  /**
   * Instantiates a new User suggestion adapter.
   *
   * @param context the context
   */
  public UserSuggestionAdapter(Context context) {
    super(context, R.layout.system_user_item);
    this.context = context;
    filter = new SystemUserFilter(context, this);
    // Replaces the default 52 with 52 dp converted to pixels, so each thumbnail is resized to that
    // square size on any screen density.
    dimen = Utils.convertDpToPixel(52.0F, context);

    Prefs prefs = new Prefs(context);
    baseURL = prefs.getServerUrl();
    // Read once here, so every URL built in getView carries the token current at construction.
    token = prefs.getAccessToken().getAccess_token();
  }

  /**
   * Set result.
   *
   * @param data list
   */
  public void setResult(List<SystemUser> data) {
    // No notifyDataSetChanged here, so the caller must notify before the new items show.
    items.clear();
    items.addAll(data);
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public SystemUser getItem(int position) {
    return items.get(position);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    SuggestionViewHolder holder;
    View row = convertView;
    // Only a newly inflated row looks up its views; a recycled row reuses the holder stored in its
    // tag.
    if (row == null) {
      holder = new SuggestionViewHolder();
      row = LayoutInflater.from(this.context).inflate(R.layout.system_user_item, null, false);
      holder.title_txvw = (TextView) row.findViewById(R.id.title_txvw);
      holder.sub_title_txvw = (TextView) row.findViewById(R.id.sub_title_txvw);
      holder.image_view = (ImageView) row.findViewById(R.id.image_view);
      row.setTag(holder);
    } else {
      holder = (SuggestionViewHolder) row.getTag();
    }
    SystemUser item = items.get(position);

    holder.title_txvw.setText(item.getFullName());
    if (Utils.validStr(item.getEmail())) {
      holder.sub_title_txvw.setText(item.getEmail());
    } else {
      // Cleared so a recycled row does not keep the previous user's email.
      holder.sub_title_txvw.setText("");
    }
    // No separator is added, so baseURL must already end with a slash.
    String url = baseURL + "public/user/" + item.getId() + "/thumb?token=" + token;
    NetWorkUtils.getNetworkPicasso(context)
      .load(url)
      .resize(dimen, dimen)
      .placeholder(VectorDrawableCompat.create(context.getResources(),
        R.drawable.ic_user_default, context.getTheme()))
      .transform(new CircleTransform())
      .into(holder.image_view);
    return row;
  }

  @Override
  public Filter getFilter() {
    return filter;
  }

  static class SuggestionViewHolder {

    public TextView title_txvw;
    public TextView sub_title_txvw;
    public ImageView image_view;
  }
}
