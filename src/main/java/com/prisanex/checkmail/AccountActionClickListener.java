/*
 * Binds one fixed action code to a dialog button, so that pressing the button calls handleAction
 * on the owning AccountsDialog with that code. Each button and action pair gets its own instance.
 */
package com.prisanex.checkmail;

import android.content.DialogInterface;

/**
 * Кнопка диалогов подтверждения в списке аккаунтов.
 */
class AccountActionClickListener implements DialogInterface.OnClickListener {
  private final AccountsDialog owner;
  private final int action;

  /**
   * The owner must be the dialog whose list the action applies to, because the listener keeps no
   * other state.
   */
  AccountActionClickListener(AccountsDialog owner, int action) {
    this.owner = owner;
    this.action = action;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // The action is fixed when the listener is created; the dialog's own which argument is
    // ignored.
    owner.handleAction(action);
  }
}
