/*
 * Hosts the collage editor. It records the screen width the collage helpers use as the collage
 * side, fills one spinner with layout numbers and another with filter names, and wires padding,
 * radius and intensity seek bars. With no picked photos yet it launches ImageGalleryActivity and
 * shows a layout when that returns; otherwise it shows the first layout at once. Each shown layout
 * fragment is kept as a CollageInterface, and the filter spinner and seek bars forward their
 * values to it, doing nothing while no layout is shown.
 */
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
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageEight;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageEighteen;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageEleven;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageExtraTwo;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageFifteen;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageFifty;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageFive;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageFour;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageFourty;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageFourtyEight;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageFourtyOne;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageFourtySeven;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageFourtySix;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageFourtyThree;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageFourtyTwo;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageNine;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageNineteen;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageSeven;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageSeventeen;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageTen;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageThirteen;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageThirty;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageThirtyEight;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageThirtyFour;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageThirtyOne;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageThirtySeven;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageThirtyThree;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageThirtyTwo;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageTwelve;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageTwenty;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageTwentyEight;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageTwentyFive;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageTwentyFour;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageTwentyNine;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageTwentyOne;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageTwentySeven;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageTwentyThreee;
import com.ralnezo.coolqiman.camera.CollageMaker.fragments.CollageTwentyTwo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/**
 * 拼图编辑：选照片，选布局，调边距、圆角、滤镜和滤镜强度
 */
public class MainActivity extends Activity implements AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Display width in pixels, set first in onCreate; ImageUtils uses it as the collage side and
     * ImageGalleryActivity as the decode limit. Being static, it reads 0 before the first
     * onCreate.
     */
    public static int screenWidth;

    /**
     * Matched in onActivityResult; results for any other request code are ignored there.
     */
    private static final int PICK_PHOTOS = 333;

    /**
     * Spinner position i shows entry i, and labels run 1 to 38, so label 1 opens CollageFour and
     * label 10 opens CollageFifteen. Each selection builds a fresh fragment from its supplier.
     * Adding, removing or reordering entries changes which layout each number opens.
     */
    private static final List<Supplier<Fragment>> LAYOUTS = Arrays.asList(
            () -> CollageFour.newInstance(false),
            () -> CollageFive.newInstance(false),
            () -> CollageSeven.newInstance(false),
            () -> CollageEight.newInstance(false),
            () -> CollageNine.newInstance(false),
            () -> CollageTen.newInstance(false),
            () -> CollageEleven.newInstance(false),
            () -> CollageTwelve.newInstance(false),
            () -> CollageThirteen.newInstance(false),
            () -> CollageFifteen.newInstance(false),
            () -> CollageSeventeen.newInstance(false),
            () -> CollageEighteen.newInstance(false),
            () -> CollageNineteen.newInstance(false),
            () -> CollageTwenty.newInstance(false),
            () -> CollageTwentyOne.newInstance(false),
            () -> CollageTwentyTwo.newInstance(false),
            () -> CollageTwentyThreee.newInstance(false),
            () -> CollageTwentyFour.newInstance(false),
            () -> CollageTwentyFive.newInstance(false),
            () -> CollageTwentySeven.newInstance(false),
            () -> CollageTwentyEight.newInstance(false),
            () -> CollageTwentyNine.newInstance(false),
            () -> CollageThirty.newInstance(false),
            () -> CollageThirtyOne.newInstance(false),
            () -> CollageThirtyTwo.newInstance(false),
            () -> CollageThirtyThree.newInstance(false),
            () -> CollageThirtyFour.newInstance(false),
            () -> CollageThirtySeven.newInstance(false),
            () -> CollageThirtyEight.newInstance(false),
            () -> CollageFourty.newInstance(false),
            () -> CollageFourtyOne.newInstance(false),
            () -> CollageFourtyTwo.newInstance(false),
            () -> CollageFourtyThree.newInstance(false),
            () -> CollageFourtySix.newInstance(false),
            () -> CollageFourtySeven.newInstance(false),
            () -> CollageFourtyEight.newInstance(false),
            () -> CollageFifty.newInstance(false),
            () -> CollageExtraTwo.newInstance(false)
    );

    /**
     * Index into LAYOUTS of the fragment on screen; -1 until the first showLayout.
     */
    private int shownLayout = -1;

    /**
     * Null until the first layout is shown; the filter and seek bar listeners check for that.
     */
    private CollageInterface collage;

    /**
     * Kept in the filter spinner's order, so a spinner position indexes it directly.
     */
    private String[] filters;

    private Spinner layoutSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before any layout or photo decode reads it through ImageUtils.
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        setContentView(R.layout.activity_collage);

        List<String> layoutNames = new ArrayList<>();
        // Labels are 1-based positions, not the names of the layout classes.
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
        // Set before the listener is attached, so no callback fires for this default value.
        padding.setProgress(getResources().getInteger(R.integer.default_padding));
        padding.setOnSeekBarChangeListener(this);
        ((SeekBar) findViewById(R.id.seek_radius)).setOnSeekBarChangeListener(this);
        ((SeekBar) findViewById(R.id.seek_intensity)).setOnSeekBarChangeListener(this);

        // Bitmaps left in the static list from an earlier pick skip the gallery and show the first
        // layout straight away.
        if (ImageGalleryActivity.selectedBitmaps.isEmpty()) {
            startActivityForResult(new Intent(this, ImageGalleryActivity.class), PICK_PHOTOS);
        } else {
            showLayout(0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked: even a cancelled pick shows a layout, the one already
        // shown or else index 0 (max of -1 and 0). showLayout builds a new fragment even when the
        // index is unchanged.
        if (requestCode == PICK_PHOTOS) {
            showLayout(Math.max(shownLayout, 0));
        }
    }

    private void showLayout(int index) {
        // E.g. index 0 runs CollageFour.newInstance(false), giving a new fragment each time.
        Fragment fragment = LAYOUTS.get(index).get();
        // commitNow runs the replace synchronously, so the new fragment is attached before collage
        // points at it.
        getFragmentManager().beginTransaction().replace(R.id.collage_container, fragment).commitNow();
        // Throws ClassCastException if a layout fragment does not implement CollageInterface.
        collage = (CollageInterface) fragment;
        shownLayout = index;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent == layoutSpinner) {
            // Reselecting the layout already shown does not rebuild its fragment.
            if (position != shownLayout) {
                showLayout(position);
            }
        } else if (collage != null) {
            // Any callback not from the layout spinner is taken as the filter spinner. Position 0
            // sends an empty config rather than filters[0]; other positions send the name at that
            // position.
            collage.setFilterConfig(position == 0 ? "" : filters[position]);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes made before any layout is shown are dropped, not queued.
        if (collage == null) {
            return;
        }
        // Seek bars are told apart by view id; padding and radius progress go through unchanged.
        int id = seekBar.getId();
        if (id == R.id.seek_padding) {
            collage.setGridPadding(progress);
        } else if (id == R.id.seek_radius) {
            collage.setCornerRadius(progress);
        } else if (id == R.id.seek_intensity) {
            // Divides by 100, so progress 75 gives 0.75.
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
