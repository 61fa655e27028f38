/*
 * Binds each saved Request to a row_request view that SwipeListView can open and close, filling in
 * the service, address, date and status. It also wires the row's delete button to the list's
 * dismiss callback. Rows are reused through convertView, so each bind resets the swipe state.
 */
package com.zenvemex.lineaMadrid.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvemex.lineaMadrid.R;
import com.zenvemex.lineaMadrid.models.Request;
import com.zenvemex.lineaMadrid.util.swipe.SwipeListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Rows of the saved reports list. The list is shared with the activity, not copied.
 */
public class RequestAdapter extends BaseAdapter {
	/**
	 * Not final, because updateSavedReports swaps in a new list; that method does not notify the
	 * view, so the caller must call notifyDataSetChanged itself.
	 */
	private ArrayList<Request> list;
	private final Context context;
	private final SwipeListView swipeListView;

	public RequestAdapter(ArrayList<Request> list, Context context, SwipeListView swipeListView) {
		this.list = list;
		this.context = context;
		this.swipeListView = swipeListView;
	}

	public void updateSavedReports(ArrayList<Request> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Request getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids come from the Request, so they follow the data rather than the row position.
		return list.get(position).getId();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.row_request, parent, false);
		}
		// A recycled row may have been left open
		convertView.findViewById(R.id.front).setVisibility(View.VISIBLE);
		convertView.findViewById(R.id.back).setVisibility(View.GONE);

		Request request = list.get(position);
		// The server's datetime is used when present; otherwise the local timestamp is formatted
		// as date, 'T', time and a numeric zone offset, so both kinds of row show the same layout.
		String date = request.getRequested_datetime();
		if (date == null) {
			// Not sent yet: the creation time
			date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date(request.getTimestamp()));
		}
		((TextView) convertView.findViewById(R.id.row_service)).setText(request.getService_name());
		((TextView) convertView.findViewById(R.id.row_address)).setText(request.getAddress());
		((TextView) convertView.findViewById(R.id.row_date)).setText(date);
		((TextView) convertView.findViewById(R.id.row_status)).setText(request.getStatus(context));
		((ImageView) convertView.findViewById(R.id.row_status_icon)).setImageDrawable(request.getStatusIcon(context));

		// Each bind sets a fresh listener that captures the current position, so a recycled row
		// never deletes the report it showed before; dismiss hands the position to the list's
		// onDismiss listener, which does the removal.
		convertView.findViewById(R.id.button_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				swipeListView.dismiss(position);
			}
		});
		return convertView;
	}
}
