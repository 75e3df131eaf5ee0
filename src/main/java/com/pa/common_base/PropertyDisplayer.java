/*
 * Ties one camera property to a toggle button found in the given view and to a ListView of choices
 * created here and handed out by getList(). The label and icon come from setProperty, and the
 * choices from setPropertyDesc, whose values array lines up by position with the strings shown.
 * Tapping a row sends that value through the camera given to setCamera, and with autoHide set the
 * list then closes. Checking the toggle shows the list; unchecking it or setEditable(false) hides
 * it.
 */
package com.pa.common_base;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pa.common_base.cameraPTPcontrols.PtpCamera;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * One camera property of the session: its toggle shows the current value and opens the strip of
 * the values the camera offers; picking one sets it on the camera.
 */
public class PropertyDisplayer {

    private final int property;
    private final String name;
    private final ToggleButton toggle;
    private final ListView list;
    private final ArrayAdapter<String> adapter;
    private PtpCamera camera;
    private boolean autoHide;
    private int[] values = new int[0];
    private Integer[] icons;

    public PropertyDisplayer(Activity activity, View view, final LayoutInflater inflater, int property, int res, String name) {
        this.property = property;
        this.name = name;
        toggle = (ToggleButton) view.findViewById(res);
        list = new ListView(activity);
        list.setVisibility(View.GONE);
        adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView item = (TextView) (convertView != null ? convertView : inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
                item.setText(getItem(position));
                // icons runs parallel to the strings. A missing array or a null entry gives 0,
                // which sets no drawable.
                item.setCompoundDrawablesWithIntrinsicBounds(icons != null && icons[position] != null ? icons[position] : 0, 0, 0, 0);
                return item;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (camera != null) {
                    // Before setCamera is called, a tap sends nothing, but autoHide still closes
                    // the list.
                    camera.setProperty(PropertyDisplayer.this.property, values[position]);
                }
                if (autoHide) {
                    toggle.setChecked(false);
                    list.setVisibility(View.GONE);
                }
            }
        });
        toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                list.setVisibility(toggle.isChecked() ? View.VISIBLE : View.GONE);
            }
        });
        // Starts by showing only the property name, because empty text falls back to it in
        // setProperty.
        setProperty(0, "", null);
    }

    public ListView getList() {
        return list;
    }

    public void setProperty(int value, String text, Integer icon) {
        // Integer.MAX_VALUE: a property the camera does not have
        String label = value == Integer.MAX_VALUE ? name + "\n" + "Unavailable" : text.isEmpty() ? name : text;
        // The label is set as both the on and the off text, so checking the toggle to open the
        // list does not change what it says.
        toggle.setTextOn(label);
        toggle.setTextOff(label);
        toggle.setText(label);
        toggle.setCompoundDrawablesWithIntrinsicBounds(0, icon != null ? icon : 0, 0, 0);
    }

    public void setPropertyDesc(int[] values, String[] strings, Integer[] icons) {
        // values, icons and strings are replaced together and need equal lengths, since each row
        // indexes all three by its position.
        this.values = values;
        this.icons = icons;
        adapter.clear();
        adapter.addAll(strings);
    }

    /**
     * As above; shutter speed (1), aperture (2) and ISO (3) also give the camera their names, in the
     * order of its value lists (the shutter speeds' reversed, as Utilities.intArrayToIntegerList(values, true)).
     */
    public void setPropertyDesc(int[] values, String[] strings, Integer[] icons, int property) {
        setPropertyDesc(values, strings, icons);
        if (camera == null) {
            return;
        }
        if (property == 1) {
            // Arrays.asList over a clone reverses a copy, so the strings already given to the
            // adapter keep their order.
            List<String> reversed = Arrays.asList(strings.clone());
            Collections.reverse(reversed);
            camera.shutterSpeedValuesStrings = reversed.toArray(new String[0]);
        } else if (property == 2) {
            camera.apertureValueValuesStrings = strings;
        } else if (property == 3) {
            camera.ISOValueValuesStrings = strings;
        }
    }

    public void setEditable(boolean editable) {
        toggle.setEnabled(editable);
        if (!editable) {
            toggle.setChecked(false);
            list.setVisibility(View.GONE);
        }
    }

    public void setCamera(PtpCamera camera) {
        this.camera = camera;
    }

    public void setAutoHide(boolean autoHide) {
        this.autoHide = autoHide;
    }

    public boolean getAutoHide() {
        return autoHide;
    }
}
