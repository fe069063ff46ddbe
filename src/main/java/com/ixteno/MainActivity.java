/*
 * Builds the start screen from the app's own package info: each declared activity except this one
 * is listed by its label, and tapping a row starts that activity by class name. Class names and
 * titles are added in step, so a row's position indexes screens.
 */
package com.ixteno;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The start screen: lists every other screen of the app by its title and opens the one tapped.
 */
public class MainActivity extends Activity implements AdapterView.OnItemClickListener {
    private final List<String> screens = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<CharSequence> titles = new ArrayList<>();
        PackageManager manager = getPackageManager();

        try {
            for (ActivityInfo info : manager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                // Leaves this screen out so it does not list itself.
                if (!info.name.equals(getClass().getName())) {
                    screens.add(info.name);
                    titles.add(info.loadLabel(manager));
                }
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed, so this lookup is not expected to fail.
            throw new IllegalStateException(e);
        }

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position matches screens because titles were built in the same order.
        startActivity(new Intent().setClassName(this, screens.get(position)));
    }
}
