/*
 * Tests the inventory checklist screen, where each tab holds its own list. Items are added,
 * checked and deleted through row and dialog buttons. The activity is then destroyed and rebuilt
 * to show that the lists, their check marks and their deletions persist. The helpers reach a tab's
 * buttons through the ListView's parent and build rows directly from the adapter.
 */
package com.pa.common_base.inventorychecklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import com.pa.common_base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InventoryChecklistTest {

    /**
     * Null after each restart; open builds a new activity whenever it is null.
     */
    private ActivityController<InventoryMainFrag> controller;

    private ListView open(int tab) {
        if (controller == null) controller = Robolectric.buildActivity(InventoryMainFrag.class).setup();
        ((FragmentTabHost) controller.get().findViewById(android.R.id.tabhost)).setCurrentTab(tab);
        shadowOf(Looper.getMainLooper()).idle();
        // Tab fragments are tagged from "tab1", so tab index 0 maps to "tab1".
        return controller.get().getSupportFragmentManager().findFragmentByTag("tab" + (tab + 1))
                .getView().findViewById(R.id.listView1);
    }

    private void restart() {
        // Takes the activity through pause, stop and destroy, so the next open starts a new
        // activity and sees only what the lists kept.
        controller.pause().stop().destroy();
        controller = null;
    }

    private void click(ListView list, int id) {
        ((View) list.getParent()).findViewById(id).performClick();
    }

    private void add(ListView list, String item) {
        ((EditText) ((View) list.getParent()).findViewById(R.id.editText1)).setText(item);
        click(list, R.id.button1);
    }

    private View row(ListView list, int position) {
        // Each call inflates a fresh row view from the adapter, so clicks on it reach that row's
        // listeners and its state matches the adapter at that moment.
        return list.getAdapter().getView(position, null, list);
    }

    private void answer(int button) {
        // Idles first so the dialog is showing, and again after the click so its handler's work
        // has run before the next check.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String names(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            s.append(((TextView) row.findViewById(R.id.itemText)).getText())
                    .append(((CheckBox) row.findViewById(R.id.chkStatus)).isChecked() ? "+ " : " ");
        }
        // A checked row gains "+", every name is followed by a space, and trim drops the last
        // space, giving for example "Tripod+ Charger".
        return s.toString().trim();
    }

    @Test
    public void listsAreAddedCheckedDeletedAndKept() {
        ListView list = open(0);
        add(list, "");
        assertEquals("Please input an item to add", ShadowToast.getTextOfLatestToast());
        add(list, "Tripod");
        add(list, "Flash");
        add(list, "Charger");
        row(list, 0).findViewById(R.id.chkStatus).performClick();
        row(list, 1).findViewById(R.id.delete_button).performClick();
        // On these dialogs the positive button is "No", so Flash stays.
        answer(AlertDialog.BUTTON_POSITIVE); // "No"
        row(list, 1).findViewById(R.id.delete_button).performClick();
        answer(AlertDialog.BUTTON_NEGATIVE); // "Yes"
        assertEquals("Tripod+ Charger", names(list));
        // The second tab keeps a separate list, which is checked after the restarts.
        add(open(1), "Lens");

        restart();
        list = open(0);
        // Both the check mark and the deletion survived the restart.
        assertEquals("Tripod+ Charger", names(list));
        row(list, 1).findViewById(R.id.delete_button).performClick();
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Tripod+", names(list));
        click(list, R.id.deleteAllButton);
        answer(AlertDialog.BUTTON_NEGATIVE);
        // Delete-all, confirmed with the "Yes" button, empties the list.
        assertEquals(0, list.getAdapter().getCount());

        restart();
        assertEquals(0, open(0).getAdapter().getCount());
        assertEquals("Lens", names(open(1)));
        // A tab that was never used holds no items.
        assertTrue(names(open(4)).isEmpty());
    }
}
