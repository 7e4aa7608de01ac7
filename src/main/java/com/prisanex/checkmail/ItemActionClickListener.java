/*
 * Binds a fixed action code to a view, so a click calls MainActivity.onItemAction with the clicked
 * view and that code.
 */
package com.prisanex.checkmail;

import android.view.View;

/**
 * Обработчик действий со списком писем.
 */
class ItemActionClickListener implements View.OnClickListener {
  private final MainActivity owner;
  private final int action;

  ItemActionClickListener(MainActivity owner, int action) {
    this.owner = owner;
    this.action = action;
  }

  @Override
  public void onClick(View v) {
    // Passes the clicked view along with the action fixed at creation.
    owner.onItemAction(v, action);
  }
}
