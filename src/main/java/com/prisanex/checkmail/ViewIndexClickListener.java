package com.prisanex.checkmail;

import android.view.View;

/**
 * Обработчик действий со списком писем.
 */
class ViewIndexClickListener implements View.OnClickListener {
  private final MainActivity owner;
  private final int index;

  ViewIndexClickListener(MainActivity owner, int index) {
    this.owner = owner;
    this.index = index;
  }

  @Override
  public void onClick(View v) {
    // Passes the clicked view along with the list position fixed at creation.
    owner.onItemAction(v, index);
  }
}
