package com.pa.common_base.lightingDIAGRAMmaker;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

//Drawing area of the lighting diagram: holds the objects, lets each one be dragged around
//and remembers the last one touched (the one rotate and delete work on)
public class DragDropView extends FrameLayout {

    public View lastClickedView;

    public DragDropView(Context context) {
        super(context);
    }

    //Place a square view of the given size at X, Y with the given rotation
    public void AddDraggableView(View view, int x, int y, int size, int rotation) {
        // The same size is used for both width and height.
        addView(view, new LayoutParams(size, size));
        view.setX(x);
        view.setY(y);
        view.setRotation(rotation);

        view.setOnTouchListener(new OnTouchListener() {
            float dX, dY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Set on every touch down, so a tap alone makes this view the target of
                        // rotate and delete.
                        lastClickedView = v;
                        // The offset from finger to view corner is kept so the view does not jump
                        // under the finger. Raw screen coordinates stay steady while the view
                        // itself moves.
                        dX = v.getX() - event.getRawX();
                        dY = v.getY() - event.getRawY();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        v.setX(event.getRawX() + dX);
                        v.setY(event.getRawY() + dY);
                        return true;
                }
                // Other actions, such as the finger lifting, are not consumed.
                return false;
            }
        });
    }
}
