/*
 * Runs the full-price upgrade screen. Either upgrade button opens a disclaimer dialog, and
 * accepting it asks the shared UpgradeUtil to start a purchase with false. The helper is created
 * and started in onResume and released with kill in onDestroy. onActivityResult passes results
 * back to its validate method, so the purchase flow needs this activity to stay alive between the
 * launch and the result.
 */
package com.pa.common_base;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.pa.common_base.util.UpgradeUtil;

public class UpgradeActivity extends Activity {
    /**
     * Stays null until the first onResume. The purchase listener and onActivityResult use it, and
     * onDestroy releases it.
     */
    UpgradeUtil upgradeUtil;
    /**
     * Runs the purchase once the disclaimer is accepted. If the helper's mService is null it calls
     * start again first, then requests the full-price purchase (false). Both exceptions are only
     * printed, so a failed launch leaves the screen as it was.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (upgradeUtil.mService == null){
                if (upgradeUtil == null){
                    upgradeUtil = new UpgradeUtil();
                }
                upgradeUtil.start(UpgradeActivity.this);
            }
            try {
                upgradeUtil.startPurchase(false, UpgradeActivity.this);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    };

    public void showDialog(){
        final View view = this.getLayoutInflater().inflate(R.layout.dialog_upgrade_disclaimer, null, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Because it is not cancelable, back or an outside touch cannot close it; only the accept
        // and cancel buttons dismiss it.
        builder.setView(view).setCancelable(false);
        final AlertDialog dialog = builder.show();

        ((Button) view.findViewById(R.id.btn_accept)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // The dialog is dismissed first so it does not stay on screen behind the purchase
                // flow.
                clickListener.onClick(view);
            }
        });
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.tc_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the terms section: any state other than VISIBLE, including INVISIBLE,
                // becomes VISIBLE.
                if (view.findViewById(R.id.tc_container).getVisibility() == View.VISIBLE){
                    view.findViewById(R.id.tc_container).setVisibility(View.GONE);
                } else {
                    view.findViewById(R.id.tc_container).setVisibility(View.VISIBLE);
                }
            }
        });

        view.findViewById(R.id.tos_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle for the terms-of-service section, each section independent of the
                // other.
                if (view.findViewById(R.id.tos_container).getVisibility() == View.VISIBLE){
                    view.findViewById(R.id.tos_container).setVisibility(View.GONE);
                } else {
                    view.findViewById(R.id.tos_container).setVisibility(View.VISIBLE);
                }
            }
        });

        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);
        ((Button)findViewById(R.id.upgrade_button)).setOnClickListener(v -> showDialog());
        ((Button)findViewById(R.id.upgrade_button2)).setOnClickListener(v -> showDialog());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (upgradeUtil != null){
            upgradeUtil.kill(this);
        }
    }

    @Override
    public  void onResume(){
        super.onResume();
        if (upgradeUtil == null){
            upgradeUtil = new UpgradeUtil();
        }
        // start runs on every resume, not only the first, and reuses the same helper instance.
        upgradeUtil.start(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        // Every result goes to validate, whatever its requestCode, along with this activity.
        upgradeUtil.validate(requestCode, resultCode, data, this);
    }
}
