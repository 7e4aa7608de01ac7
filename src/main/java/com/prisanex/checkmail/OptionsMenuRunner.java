/*
 * Opens the owner's options menu when run, but only once its root layout has a positive height.
 */
package com.prisanex.checkmail;

/**
 * Фоновый обработчик для запуска меню.
 */
class OptionsMenuRunner implements Runnable {
  final MainActivity owner;

  OptionsMenuRunner(MainActivity owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    if(owner.rootLayout.getHeight() > 0) {
      owner.openOptionsMenu();
    }
  }
}
