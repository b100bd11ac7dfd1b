/*
 * Calls setSendLogsState with true on the owner's views, hiding the link and showing the spinner.
 */
package ru.talvovan.app_288000005793;

class ShowSentStateRunnable implements Runnable {
    final SendLogsClickListener owner;

    ShowSentStateRunnable(SendLogsClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        DialogActivity.setSendLogsState(true, this.owner.textView, this.owner.layout);
    }
}
