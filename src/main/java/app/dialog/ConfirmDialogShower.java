package app.dialog;

/**
 * Posted by ConfirmDialog's constructor so the listener can set texts in onDialogReady before the
 * dialog is shown. It is skipped if the dialog was already dismissed.
 */
public class ConfirmDialogShower implements Runnable {
        public final ConfirmDialog owner;

        public ConfirmDialogShower(ConfirmDialog appCompatDialog) {
            this.owner = appCompatDialog;
        }

        @Override // java.lang.Runnable
        public void run() {
            if (this.owner.getListener() != null) {
                ConfirmDialog.ConfirmListener listener = this.owner.getListener();
                ConfirmDialog appCompatDialog = this.owner;
                listener.onDialogReady(appCompatDialog.dismissDialog, appCompatDialog.flags, appCompatDialog);
                this.owner.dialog.show();
            }
        }
    }
