/*
 * Calls setSendLogsState with false on the owner's views, showing the link and hiding the spinner.
 */
package ru.talvovan.app_288000005793;

class ShowSendingStateRunnable implements Runnable {
    final SendLogsClickListener owner;

    ShowSendingStateRunnable(SendLogsClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        DialogActivity.setSendLogsState(false, this.owner.textView, this.owner.layout);
    }
}
