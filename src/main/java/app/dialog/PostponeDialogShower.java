package app.dialog;

/**
 * Posted by PostponeDialog's constructor so onDialogReady can set texts before the dialog is
 * shown. It is skipped if the listener is gone.
 */
public class PostponeDialogShower implements Runnable {
        public final PostponeDialog owner;

        public PostponeDialogShower(PostponeDialog appCompatDialog) {
            this.owner = appCompatDialog;
        }

        @Override // java.lang.Runnable
        public void run() {
            if (this.owner.getListener() != null) {
                PostponeDialog.PostponeListener listener = this.owner.getListener();
                PostponeDialog appCompatDialog = this.owner;
                listener.onDialogReady(appCompatDialog.dismissDialog, appCompatDialog.flags, appCompatDialog);
                this.owner.dialog.show();
            }
        }
    }
