/*
 * Supplies a fixed list of five rows, each showing a label and an icon for one diagram object.
 * Positions 0 to 4 are subject, camera, strobe, softbox and umbrella, using the same drawables the
 * load dialog picks by type name.
 */
package com.pa.common_base.draganddrop;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pa.common_base.R;

public class ObjectListViewAdapter extends BaseAdapter {

    private Activity context;

    public ObjectListViewAdapter(Activity context){
        this.context = context;
    }

    @Override
    public Object getItem(int position) {
        // The item is just its position, so callers choose the object by index.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call, and convertView is not reused.
        View rowView = context.getLayoutInflater().inflate(R.layout.activity_objectlistve, null, false);
        TextView title = (TextView) rowView.findViewById(R.id.object_label_textview);
        ImageView icon_image = (ImageView) rowView.findViewById(R.id.object_imageview);

        if(position==0){
            title.setText(R.string.subject);
            icon_image.setImageResource(R.drawable.subject1);
        }
        else if(position==1){
            title.setText(R.string.camera);
            icon_image.setImageResource(R.drawable.camera1);
        }
        else if(position==2){
            title.setText(R.string.strobe);
            icon_image.setImageResource(R.drawable.strobe1);
        }
        else if(position==3){
            title.setText(R.string.softbox);
            icon_image.setImageResource(R.drawable.softbox1);
        }
        else if(position==4){
            title.setText(R.string.umbrella);
            icon_image.setImageResource(R.drawable.umbrella1);
        }
        return rowView;
    }

    @Override
    public int getCount() {
        // Must match the number of position branches in getView; any row past index 4 would get no
        // label or icon set.
        return 5;
    }


}
