package com.prisanex.checkmail;

import android.content.DialogInterface;

/**
 * Клик по элементу списка аккаунтов.
 */
class ItemClickListener2 implements DialogInterface.OnClickListener {
  private final AccountsDialog owner;
  private final int index;

  ItemClickListener2(AccountsDialog owner, int index) {
    this.owner = owner;
    this.index = index;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // The position is fixed when the listener is created; the dialog's own which argument is
    // ignored.
    owner.handleAction(index);
  }
}
