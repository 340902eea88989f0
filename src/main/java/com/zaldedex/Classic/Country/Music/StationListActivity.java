/*
 * Builds the launcher list when the activity is created. It reads every activity the app's own
 * package declares, keeps all but this class in stations, and lays them out with
 * ColumnGridLayoutManager in rows of the platform's single-line list item. Binding a row sets its
 * text to that activity's label and a click listener that starts it by class name. The list is
 * filled before the adapter is set, so the first layout sees every entry.
 */
package com.zaldedex.Classic.Country.Music;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The start screen: a grid of the station screens that the manifest declares, each titled by its
 * label; tapping one opens it.
 */
public class StationListActivity extends AppCompatActivity
{
	/**
	 * Package-visible so a test can read the entries. The order is the order the package manager
	 * returns, and an adapter position indexes straight into it.
	 */
	final List<ActivityInfo> stations = new ArrayList<ActivityInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		RecyclerView recyclerView = new RecyclerView(this);
		// The id lets other code find this list with findViewById, as StartTest does.
		recyclerView.setId(R.id.recycler);
		setContentView(recyclerView);
		try {
			ActivityInfo[] activities = getPackageManager().getPackageInfo(getPackageName(),
					PackageManager.GET_ACTIVITIES).activities;
			for (ActivityInfo info : activities) {
				// Compares full class names so the launcher does not list itself.
				if (!info.name.equals(getClass().getName())) {
					stations.add(info);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// Lookup of the app's own package name is not expected to fail, and wrapping the
			// checked exception lets onCreate rethrow it.
			throw new IllegalStateException(e);
		}
		recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 1));
		recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
			{
				View row = LayoutInflater.from(parent.getContext())
						.inflate(android.R.layout.simple_list_item_1, parent, false);
				// ViewHolder is abstract, so an empty anonymous subclass holds the row.
				return new RecyclerView.ViewHolder(row) {};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
			{
				// Final so the click listener can capture it. Each bind replaces the listener, so
				// a recycled row opens the station it now shows.
				final ActivityInfo station = stations.get(position);
				((TextView) holder.itemView).setText(station.loadLabel(getPackageManager()));
				holder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						// The target class came from this package's own info, so pairing it with
						// this context's package names a real component.
						startActivity(new Intent().setClassName(StationListActivity.this, station.name));
					}
				});
			}

			@Override
			public int getItemCount()
			{
				return stations.size();
			}
		});
	}
}
