package pl.telbelor.lang.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class AlertDialogManager {

    public void showAlertDialog(Context context, String title, String message, Boolean status) {
        showAlertDialog(context, title, message, status, null);
    }

    /**
     * Shows a dialog with one OK button that runs onOk. It cannot be cancelled, since callers close
     * their screen in onOk. The status flag has no visible role.
     */
    public void showAlertDialog(Context context, String title, String message, Boolean status,
                                DialogInterface.OnClickListener onOk) {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", onOk)
                .create();
        alertDialog.show();
    }
}
