/*
 * Runs once on the handler after a PostponeDialog is built. It hands the dialog to the listener's
 * onDialogReady and then shows it. It skips both when the weak listener has been collected or
 * cleared.
 */
package app.dialog;

public class PostponeDialogShower implements Runnable {
        public final PostponeDialog owner;

        public PostponeDialogShower(PostponeDialog owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            if (this.owner.getListener() != null) {
                PostponeDialog.PostponeListener listener = this.owner.getListener();
                listener.onDialogReady(this.owner.type, this.owner.flags, this.owner);
                this.owner.dialog.show();
            }
        }
    }
