/*
 * Runs once on the handler after a ConfirmDialog is built. It lets the listener configure the
 * dialog through onDialogReady and then shows it. It does nothing if a dismiss has already cleared
 * the listener.
 */
package app.dialog;

public class ConfirmDialogShower implements Runnable {
        public final ConfirmDialog owner;

        public ConfirmDialogShower(ConfirmDialog owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            if (this.owner.getListener() != null) {
                ConfirmDialog.ConfirmListener listener = this.owner.getListener();
                listener.onDialogReady(this.owner.type, this.owner.flags, this.owner);
                this.owner.dialog.show();
            }
        }
    }
