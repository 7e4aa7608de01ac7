package com.prisanex.checkmail;

/**
 * Блок текста почтового формата.
 */
class EncodedWord {
  /**
   * Массив с закодированными данными.
   */
  byte[] data;
  /**
   * Кодировка данных.
   */
  String charset;

  /**
   * A null charset marks plain text held in the default charset.
   */
  EncodedWord(byte[] data) {
    this.data = data;
  }
}
