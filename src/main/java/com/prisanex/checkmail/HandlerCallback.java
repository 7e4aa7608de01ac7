/*
 * Passes every message posted to its Handler to the owning MainActivity and returns true, so the
 * message counts as handled.
 */
package com.prisanex.checkmail;

import android.os.Handler;
import android.os.Message;

/**
 * Обработчик сообщений из сетевых потоков.
 */
class HandlerCallback implements Handler.Callback {

  final MainActivity owner;

  HandlerCallback(MainActivity owner) {
    this.owner = owner;
  }

  @Override
  public boolean handleMessage(Message msg) {
    owner.handleMessage(msg);
    return true;
  }
}
