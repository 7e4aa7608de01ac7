package com.prisanex.checkmail;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Соединение с POP3 сервером.
 */
class Pop3Connection {
  /**
   * Сокет для взаимодействия с сервером.
   */
  private Socket socket;
  /**
   * Буфер для чтения.
   */
  private BufferedReader reader;
  /**
   * Буфер для записи.
   */
  private BufferedWriter writer;
  /**
   * Последний ответ.
   */
  private String lastResponse;
  /**
   * Количество строк, прочитанных в текущей части многострочного ответа.
   */
  int lineCount;

  /**
   * Закрывает соединение.
   * Если оно не активно, игнорирует.
   */
  void disconnect() {
    // On the first connect the socket is still null; the resulting exception is swallowed, so the
    // call does nothing.
    try {
      if(socket.isConnected()) {
        sendCommand("QUIT");
      }
      socket.close();
    }
    catch(Exception ignored) {
    }
  }

  /**
   * Отправляет команду серверу.
   *
   * @param command Текст команды.
   * @return true, если сервер ответил OK.
   */
  boolean sendCommand(final String command) throws IOException {
    // POP3 lines end with CRLF, and the flush must come before the blocking read.
    writer.write(command + "\r\n");
    writer.flush();
    lastResponse = reader.readLine();

    // Success only when the reply starts with "+OK".
    return lastResponse.matches("^\\+OK.*$");
  }

  /**
   * Открывает соединение.
   *
   * @param server Адрес сервера.
   * @param ssl    Использовать или нет SSL.
   * @param port   Порт сервера.
   * @return true, если сервер ответил OK.
   */
  boolean connect(final String server, boolean ssl, int port) throws IOException {
    disconnect();

    // Все ошибки, связанные с соединением, вызывают исключения
    if(ssl) {
      socket = ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(server, port);
    }
    else {
      socket = new Socket(server, port);
    }
    // ISO-8859-1 maps each byte to one char unchanged, which MessageParser relies on when
    // re-decoding with the message charset.
    reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
    writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "ISO-8859-1"));
    lastResponse = reader.readLine();

    return lastResponse.matches("^\\+OK.*$");
  }

  /**
   * Читает многострочный ответ сервера.
   *
   * @return Прочитанный массив строк.
   */
  String[] readMultiLine() throws IOException {
    // result[0] gets headers and result[1] the body; reading ends only at the "." line.
    String[] result = new String[]{"", ""};
    int resultIndex = 0;
    lineCount = 0;
    while(true) {
      String line = reader.readLine();

      // Первая пустая строка отделяет заголовок от тела
      if(line.length() == 0 && resultIndex == 0) {
        ++resultIndex;
        lineCount = 0;
      }
      else if(resultIndex > 1 || line.compareTo(".") == 0) {
        break;
      }
      else {
        // Lines are joined with "\n", so a blank body line becomes "\n\n", which part splitting
        // looks for.
        if(result[resultIndex].length() > 0) {
          result[resultIndex] += "\n";
        }

        // The server doubles a leading dot (dot-stuffing); one is removed here.
        result[resultIndex] += line.startsWith(".") ? line.substring(1) : line;
        ++lineCount;
      }
    }

    return result;
  }

  /**
   * Возвращает последний ответ сервера.
   *
   * @return Текст ответа.
   */
  String getLastResponse() {
    return lastResponse;
  }
}
