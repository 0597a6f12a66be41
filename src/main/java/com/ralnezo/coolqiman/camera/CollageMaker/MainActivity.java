package com.ralnezo.coolqiman.camera.CollageMaker;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.ralnezo.coolqiman.R;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageFour;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/**
 * 拼图编辑：选照片，选布局，调边距、圆角、滤镜和滤镜强度
 */
public class MainActivity extends Activity implements AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener {

    public static int screenWidth;

    private static final int PICK_PHOTOS = 333;

    private static final List<Supplier<Fragment>> LAYOUTS = Arrays.asList(
            () -> CollageFour.newInstance(false)
    );

    private int shownLayout = -1;

    private CollageInterface collage;

    private String[] filters;

    private Spinner layoutSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        setContentView(R.layout.activity_collage);

        List<String> layoutNames = new ArrayList<>();
        for (int i = 1; i <= LAYOUTS.size(); i++) {
            layoutNames.add(String.valueOf(i));
        }
        layoutSpinner = findViewById(R.id.layout_spinner);
        layoutSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, layoutNames));
        layoutSpinner.setOnItemSelectedListener(this);

        filters = getResources().getStringArray(R.array.filters);
        Spinner filterSpinner = findViewById(R.id.filter_spinner);
        filterSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, filters));
        filterSpinner.setOnItemSelectedListener(this);

        SeekBar padding = findViewById(R.id.seek_padding);
        padding.setProgress(getResources().getInteger(R.integer.default_padding));
        padding.setOnSeekBarChangeListener(this);
        ((SeekBar) findViewById(R.id.seek_radius)).setOnSeekBarChangeListener(this);
        ((SeekBar) findViewById(R.id.seek_intensity)).setOnSeekBarChangeListener(this);

        if (ImageGalleryActivity.selectedBitmaps.isEmpty()) {
            startActivityForResult(new Intent(this, ImageGalleryActivity.class), PICK_PHOTOS);
        } else {
            showLayout(0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_PHOTOS) {
            showLayout(Math.max(shownLayout, 0));
        }
    }

    private void showLayout(int index) {
        Fragment fragment = LAYOUTS.get(index).get();
        getFragmentManager().beginTransaction().replace(R.id.collage_container, fragment).commitNow();
        collage = (CollageInterface) fragment;
        shownLayout = index;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent == layoutSpinner) {
            if (position != shownLayout) {
                showLayout(position);
            }
        } else if (collage != null) {
            collage.setFilterConfig(position == 0 ? "" : filters[position]);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (collage == null) {
            return;
        }
        int id = seekBar.getId();
        if (id == R.id.seek_padding) {
            collage.setGridPadding(progress);
        } else if (id == R.id.seek_radius) {
            collage.setCornerRadius(progress);
        } else if (id == R.id.seek_intensity) {
            collage.setFilterProgress(progress / 100f);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
