/*
 * UI-thread follow-up to a delete: it dismisses the deleting dialog if it is showing, closes
 * fullscreen when at most one item remains, and otherwise moves to a neighbouring item before
 * removing the deleted model.
 */
package com.beltevik.lansator;

class FullScreenActivity$13$1 implements Runnable {
    final FullScreenActivity$13 task;

    public void run() {
        if (task.activity.deletingDialog != null && task.activity.deletingDialog.isShowing()) {
            task.activity.deletingDialog.dismiss();
        }
        if (task.activity.adapter == null || task.activity.adapter.getItemCount() <= 1) {
            task.activity.closeFullscreen();
            return;
        }
        int position = ((Integer) task.activity.fastAdapter.c().iterator().next()).intValue();
        // Prefers the next item. E.g. with 3 items and position 2, it calls a(1, true) instead and
        // then removes model 2.
        if (task.activity.adapter.getItemCount() > position + 1) {
            task.activity.fastAdapter.a(position + 1, true);
        } else {
            task.activity.fastAdapter.a(position - 1, true);
        }
        task.activity.adapter.removeModel(position);
    }

    FullScreenActivity$13$1(FullScreenActivity$13 task) {
        this.task = task;
    }
}
