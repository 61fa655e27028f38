/*
 * Lists the stored services by name and, on a tap, records the chosen service in the shared
 * RequestSteps state before opening the description step. It extends BaseKillActivity, so the kill
 * broadcast closes it along with the rest of the wizard.
 */
package com.zenvemex.lineaMadrid.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zenvemex.lineaMadrid.R;
import com.zenvemex.lineaMadrid.activities.base.BaseKillActivity;
import com.zenvemex.lineaMadrid.models.RequestSteps;
import com.zenvemex.lineaMadrid.models.Service;
import com.zenvemex.lineaMadrid.sql.ServiceSQLiteHelper;

import java.util.ArrayList;

/**
 * Step where the category of the report is chosen from the stored services.
 */
public class RequestServiceActivity extends BaseKillActivity {

	/**
	 * Kept as a field so the click listener can map a list position back to its Service; names is
	 * built in the same order, so row i shows services.get(i).
	 */
	private ArrayList<Service> services;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_issue_service);

		services = ServiceSQLiteHelper.getInstance(this).getAllServices();
		ArrayList<String> names = new ArrayList<String>();
		for (Service service : services) {
			names.add(service.getService_name());
		}
		ListView list = (ListView) findViewById(R.id.list_services);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The choice is passed through the RequestSteps singleton, not through the Intent
				// extras.
				RequestSteps.getInstance().service = services.get(position);
				startActivity(new Intent(RequestServiceActivity.this, RequestDescriptionActivity.class));
				// Called right after startActivity so the change of screen uses the app's slide
				// animations instead of the default transition.
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			}
		});
	}
}
