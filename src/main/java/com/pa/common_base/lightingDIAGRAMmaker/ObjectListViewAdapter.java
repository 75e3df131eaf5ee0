/*
 * Fixed five-row palette adapter: each row is inflated from a layout and given a label and an icon
 * chosen by position. The order is subject, camera, strobe, softbox, umbrella, which the click
 * handler in DragAndDrop relies on.
 */
package com.pa.common_base.lightingDIAGRAMmaker;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pa.common_base.R;

public class ObjectListViewAdapter extends BaseAdapter {

    private Activity context;

    public ObjectListViewAdapter(Activity c) {
        super();

        context = c;
    }

    @Override
    public int getCount() {
        // The row count is fixed, so adding a palette item means changing this, getView and the
        // click handler together.
        return 5;
    }

    @Override
    public Object getItem(int pos) {
        // The item is just its position, boxed.
        return pos;
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        LayoutInflater inflator = context.getLayoutInflater();
        // A new row is inflated on every call and convertView is not reused. Inflating with a null
        // parent means the row layout's own layout params are not applied.
        View row = inflator.inflate(R.layout.activity_objectlistve, null, false);
        TextView title = (TextView) row.findViewById(R.id.object_label_textview);
        ImageView image = (ImageView) row.findViewById(R.id.object_imageview);

        if (pos == 0) {
            title.setText(R.string.subject);
            image.setImageResource(R.drawable.subject1);
        }
        else if (pos == 1) {
            title.setText(R.string.camera);
            image.setImageResource(R.drawable.camera1);
        }
        else if (pos == 2) {
            title.setText(R.string.strobe);
            image.setImageResource(R.drawable.strobe1);
        }
        else if (pos == 3) {
            title.setText(R.string.softbox);
            image.setImageResource(R.drawable.softbox1);
        }
        else if (pos == 4) {
            title.setText(R.string.umbrella);
            image.setImageResource(R.drawable.umbrella1);
        }

        return row;
    }

}
