/*
 * Turns a raw mail message, held as a header string and a body string, into a short HTML summary
 * with sender, recipient, subject, body excerpt, attachment name, agent and date. parseMessage
 * wraps buildSummary, so any exception becomes a fixed fallback text. buildSummary reads the
 * content-type, re-decodes the text with the declared charset, and descends into the first MIME
 * part, repeating through extractPart for nested multiparts. It then decodes a base64 or
 * quoted-printable body, strips HTML, collapses whitespace and shortens the text. Header values go
 * through decodeHeader, which unfolds continuation lines and decodes RFC 2047 encoded words. The
 * caller's array is rewritten in place.
 */
package com.prisanex.checkmail;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Парсер сообщений почтового сервера.
 */
class MessageParser {
  /** Счетчик идентификаторов для сообщений. */
  private static int idCounter = 0;

  /**
   * Создает строку заголовка.
   * @param context Контекст.
   * @param text Содержимое строки.
   * @param textSize Размер шрифта.
   * @param spaceHeight Высота разделителя.
   * @return Созданный объект.
   */
  static View createTitleRow(Context context, String text, int textSize, int spaceHeight) {
    // The icon is a square three times the text size, and the label font is 1.3 times the text
    // size. For example, a textSize of 20 gives a 60 px icon and a 26 px label, and the row is 60
    // + spaceHeight tall.
    final int width = textSize * 3;
    final float fontSize = textSize * 1.3f;

    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setBackgroundResource(R.drawable.ab);
    layout.setLayoutParams(new TableLayout.LayoutParams(
        TableLayout.LayoutParams.WRAP_CONTENT, width + spaceHeight,
        0));

    LinearLayout branch = new LinearLayout(context);
    branch.setGravity(Gravity.CENTER_VERTICAL);
    layout.addView(branch);

    // A single-space TextView puts a small gap before the icon.
    TextView dummy = new TextView(context);
    dummy.setText(" ");
    branch.addView(dummy);

    TextView image = new TextView(context);
    image.setBackgroundResource(R.drawable.aa);
    image.setLayoutParams(new ViewGroup.LayoutParams(width, width));
    branch.addView(image);

    TextView label = new TextView(context);
    label.setText("  " + text);
    label.setShadowLayer(1.5f, 1, 1, 0xFF000000);
    // Weight 1 lets the label take the width left in the row after the icon.
    label.setLayoutParams(new TableLayout.LayoutParams(
        TableLayout.LayoutParams.WRAP_CONTENT,
        TableLayout.LayoutParams.WRAP_CONTENT,
        1.0f));
    // COMPLEX_UNIT_PX sets the size in raw pixels, without sp scaling.
    label.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
    label.setTypeface(null, Typeface.BOLD);
    label.setTextColor(0xFFFFFFFF);
    branch.addView(label);

    return layout;
  }

  /**
   * Создает следующий тег сообщения.
   * @return Созданный тег.
   */
  static String nextTag() {
    // Post-increment makes the first tag "a0", then "a1", and so on. The counter is static and
    // shared by the whole process.
    return "a" + idCounter++;
  }

  /**
   * Возвращает первую часть строки до первой точки с запятой.
   * @param text Исходная строка.
   * @return Разобранная строка.
   */
  static String firstToken(String text) {
    String result = "";

    // String.split drops trailing empty strings, so ";" yields an empty array, which is why the
    // length check is needed. "text/plain; charset=x" gives "text/plain".
    String[] tokens = text.split(";");
    if(tokens.length != 0) {
      result = tokens[0];
    }

    return result;
  }

  /**
   * Декодирует часть сообщения quoted-printable.
   * @param charset Кодировка текста.
   * @param text Исходная строка.
   * @return Декодированная строка.
   */
  private static String decodeText(String charset, String text) {
    byte[] data = decodeQuotedPrintable(text);

    String result = "";
    try {
      // An unknown charset name leaves the result empty.
      result = new String(data, charset);
    }
    catch (UnsupportedEncodingException ignored) {
    }

    return result;
  }

  /**
   * Возвращает декодированное значение заголовка.
   * @param name Имя заголока.
   * @param text Текст заголовка.
   * @param escape Если true, спецсимволы будут экранированы.
   * @return Значение заголовка.
   */
  static String decodeHeader(String name, String text, boolean escape) {
    String result = "";

    // Разбиваем на строки и по имени заголовка определяем его границы
    // Разворачиваем многострочные значения
    boolean startLocated = false;
    // The name must be lowercase with its colon, because each line is lowercased before the prefix
    // test. Only lines that start with the name match, and continuation lines are joined, so
    // "Subject: Hi\n there" gives "Hi there".
    String[] lines = text.split("\n");
    for(String line : lines) {
      if(startLocated) {
        // The first line that does not start with a tab or space ends the folded value.
        if(!line.startsWith("\t") && !line.startsWith(" ")) {
          break;
        }

        if(!result.endsWith(" ")) {
          result += " ";
        }

        // Only the single leading whitespace character is dropped, and the separator added above
        // replaces it.
        result += line.substring(1);
      }
      else if(line.toLowerCase(Locale.ENGLISH).startsWith(name)) {
        // The value is cut from the original line, so it keeps its original letter case.
        result = line.substring(name.length());

        if(result.startsWith(" ")) {
          result = result.substring(1);
        }

        startLocated = true;
      }
    }

    // Разбиваем на закодированные и незакодированные блоки
    List<EncodedWord> encodedWord = new ArrayList<EncodedWord>();
    while(true) {
      int i = result.indexOf("=?");
      // The search skips the charset and encoding '?' delimiters before it looks for the closing
      // "?=". For "=?UTF-8?B?SGk=?=", the marks are found at 0, 7 and 9, and "?=" is found at 14.
      int i2 = result.indexOf("?", i + 2);
      i2 = result.indexOf("?", i2 + 1);
      i2 = result.indexOf("?=", i2 + 1);
      // This also ends the loop when no "=?" is left, because i is -1 then.
      if(i == -1 || i2 == -1) {
        break;
      }

      // Незакодированный участок
      if(i > 0) {
        // Plain text keeps a null charset, so it is never merged and is later decoded with the
        // platform default.
        encodedWord.add(new EncodedWord(result.substring(0, i).getBytes()));
      }

      // Разбираем закодированный блок
      EncodedWord word = parseEncodedWord(result.substring(i + 1, i2 + 1));
      // Data stays null when the word has no payload field, and such a word is dropped.
      if(word.data != null) {
        encodedWord.add(word);
      }

      // Берем остаток и проверяем начало следующего блока
      result = result.substring(i2 + 2);
      // Whitespace between two adjacent encoded words is not displayed, but only one leading space
      // or tab is removed. Any further blanks become a plain segment.
      boolean firstPart = result.trim().startsWith("=?");
      if(firstPart && (result.startsWith("\t") || result.startsWith(" "))) {
        // Пробел между закодированными блоками удаляем
        result = result.substring(1);
      }
    }

    // Если остался незакодированный кусок, тоже зафиксируем
    if(result.length() > 0) {
      encodedWord.add(new EncodedWord(result.getBytes()));
      // Clearing the result makes the StringBuilder below start empty.
      result = "";
    }

    // Объединяем блоки с одинаковой кодировкой
    boolean retry;
    // Adjacent words with the same charset are joined as bytes before decoding, so a multibyte
    // character split across two words still decodes. After each merge the scan restarts. Three
    // UTF-8 words take two merging passes and one pass that finds nothing. Charsets are compared
    // case-sensitively.
    do {
      retry = false;

      int count = encodedWord.size();
      for(int i = 1; i < count; ++i) {
        EncodedWord first = encodedWord.get(i - 1);
        EncodedWord second = encodedWord.get(i);

        // Нечего объединять
        if(first.charset == null || second.charset == null ||
            first.charset.compareTo(second.charset) != 0) {
          continue;
        }

        // Объединяем
        byte[] copy = first.data;
        int pos = 0;
        first.data = new byte[copy.length + second.data.length];
        for(int j = 0; j < copy.length; ++j) {
          first.data[pos++] = copy[j];
        }
        for(int j = 0; j < second.data.length; ++j) {
          first.data[pos++] = second.data[j];
        }
        encodedWord.remove(i);

        retry = true;
        break;
      }
    } while(retry);

    // Переконвертируем все блоки в исходную кодировку и запишем результат
    StringBuilder buffer = new StringBuilder(result);
    int count = encodedWord.size();
    for(int i = 0; i < count; ++i) {
      String text2;
      EncodedWord word = encodedWord.get(i);

      // The platform default charset is used for plain segments and as a fallback when the charset
      // name is unknown.
      text2 = new String(word.data);
      if(word.charset != null) {
        try {
          text2 = new String(word.data, word.charset);
        }
        catch (UnsupportedEncodingException ignored) {
        }
      }

      buffer.append(text2);
    }
    result = buffer.toString();

    // Only '<' and '>' are escaped.
    if(escape) {
      result = result.replace("<", "&lt;");
      result = result.replace(">", "&gt;");
    }

    return result;
  }

  /**
   * Разбирает сообщение почтового сервера и возвращает краткую информацию о нем.
   * @param text Исходная строка.
   * @param maxTextLen Максимальная длина тела сообщения.
   * @param escape Если true, спецсимволы будут экранированы.
   * @return Разобранная строка.
   */
  static String parseMessage(String[] text, int maxTextLen, boolean escape) {
    String result = "can't parse message…";

    try {
      // Any exception while summarizing, including one from Base64.decode on bad input, leaves the
      // fixed text above.
      result = MessageParser.buildSummary(text, maxTextLen, escape);
    }
    catch (Exception ignored) {
    }

    return result;
  }

  /**
   * If the header in text[0] is multipart with a boundary, both entries are replaced with the
   * header and body of the first part and true is returned. Otherwise false is returned and text
   * stays untouched. Callers loop on it to reach the first non-multipart part.
   */
  private static boolean extractPart(String[] text) {
    String boundary = "";

    boolean isMultiPart = false;
    String[] items = decodeHeader("content-type:", text[0], true).split(";");
    for(String item : items) {
      if(item.toLowerCase(Locale.ENGLISH).contains("multipart/")) {
        isMultiPart = true;
      }
      else {
        item = item.replace(" ", "");
        int p = item.indexOf("=");
        if(p != -1) {
          String name = item.substring(0, p);
          String value = item.substring(p + 1);

          if(name.compareToIgnoreCase("boundary") == 0) {
            boundary = value.replace("\"", "");
          }
        }
      }
    }

    boolean result = true;
    if(!isMultiPart || boundary.length() <= 0) {
      result = false;
    }
    else {
      // Разбиваем на отдельные сообщения
      String[] part = splitBy(text[1], "--" + boundary);
      if(part.length < 2) {
        part = splitBy(text[1], boundary);
      }

      // Заголовок какой-то не такой
      if(part.length < 2) {
        result = false;
      }
      else {
        // Разбиваем заголовок и тело
        int p = part[1].indexOf("\n\n");
        if(p == -1) {
          result = false;
        }
        else {
          text[0] = part[1].substring(0, p);
          text[1] = part[1].substring(p + 2);
        }
      }
    }

    return result;
  }

  private static String decodeBase64Text(String charset, String text) {
    // Base64.decode throws IllegalArgumentException on malformed input. That exception reaches the
    // catch in parseMessage.
    byte[] data = Base64.decode(text, Base64.DEFAULT);

    String result = "";
    try {
      result = new String(data, charset);
    }
    catch (UnsupportedEncodingException ignored) {
    }

    return result;
  }

  /**
   * The strings are treated as one char per byte. getBytes("ISO-8859-1") therefore recovers the
   * raw bytes, which are then decoded with the declared charset. Only the first MIME part is
   * summarized, while every top-level part is searched for an attachment name.
   */
  private static String buildSummary(String[] text, int maxTextLen, boolean escape) {
    boolean isText = false;
    boolean isHTML = false;
    String charset = "";
    String partCharset = "";
    String boundary = "";

    String[] items = decodeHeader("content-type:", text[0], true).split(";");
    for(String item : items) {
      // Any item containing "text" sets isText, text/rtf clears it, and text/html also sets isHTML
      // and skips parameter parsing for that item. So "text/html; charset=utf-8" gives isText,
      // isHTML and charset utf-8.
      if(item.toLowerCase(Locale.ENGLISH).contains("text")) {
        isText = true;
      }

      if(item.toLowerCase(Locale.ENGLISH).contains("text/rtf")) {
        isText = false;
      }
      else if(item.toLowerCase(Locale.ENGLISH).contains("text/html")) {
        isHTML = true;
        continue;
      }

      item = item.replace(" ", "");
      int p = item.indexOf("=");
      if(p != -1) {
        String name = item.substring(0, p);
        String value = item.substring(p + 1);

        if(name.compareToIgnoreCase("charset") == 0) {
          charset = value.replace("\"", "");

          try {
            // ISO-8859-1 is skipped because re-decoding it would change nothing.
            if(charset.length() > 0 && charset.compareTo("ISO-8859-1") != 0) {
              text[0] = new String(text[0].getBytes("ISO-8859-1"), charset);
              text[1] = new String(text[1].getBytes("ISO-8859-1"), charset);
            }
          }
          catch (UnsupportedEncodingException ignored) {
          }
        }
        else if(name.compareToIgnoreCase("boundary") == 0) {
          boundary = value.replace("\"", "");
        }
      }
    }

    String attachment = "";
    String header = text[0];
    // This is the top-level transfer encoding, and it is replaced when a part is entered.
    String encoding = decodeHeader("content-transfer-encoding:", text[0], false);
    if(boundary.length() > 0) {
      // Разбиваем на отдельные сообщения
      String[] part = splitBy(text[1], "--" + boundary);
      if(part.length < 2) {
        part = splitBy(text[1], boundary);
      }

      // Проверяем, удалось ли разбить
      if(part.length > 1) {
        // Разбиваем заголовок и тело
        int p = part[1].indexOf("\n\n");
        if(p != -1) {
          text[0] = part[1].substring(0, p);
          text[1] = part[1].substring(p + 2);

          boolean isMultiPart;
          // Nested multiparts are entered until the first non-multipart leaf is reached.
          do {
            isMultiPart = extractPart(text);
          } while(isMultiPart);

          // Читаем данные из заголовка
          items = decodeHeader("content-type:", text[0], true).split(";");
          encoding = decodeHeader("content-transfer-encoding:", text[0], false);
          for(String item : items) {
            if(item.toLowerCase(Locale.ENGLISH).contains("text")) {
              isText = true;
            }

            if(item.toLowerCase(Locale.ENGLISH).contains("text/rtf")) {
              isText = false;
            }
            else if(item.toLowerCase(Locale.ENGLISH).contains("text/html")) {
              isHTML = true;
              continue;
            }

            item = item.replace(" ", "");
            p = item.indexOf("=");
            if(p != -1) {
              String name = item.substring(0, p);
              String value = item.substring(p + 1);

              if(name.compareToIgnoreCase("charset") == 0) {
                partCharset = value.replace("\"", "");

                try {
                  if(partCharset.length() > 0 && partCharset.compareTo("ISO-8859-1") != 0) {
                    text[1] = new String(text[1].getBytes("ISO-8859-1"), partCharset);

                    // When the top header declared no charset, the saved top-level header is also
                    // re-decoded with the part's charset.
                    if(charset.length() == 0) {
                      header = new String(header.getBytes("ISO-8859-1"), partCharset);
                    }
                  }
                }
                catch (UnsupportedEncodingException ignored) {
                }

                // Only the first charset parameter of the part is used.
                break;
              }
            }
          }
        }
      }

      // Парсим дополнительные разделы
      for(int i = 1; i < part.length; ++i) {
        String name = findAttachmentName(part[i]);
        if(name != null) {
          attachment = name;
        }
      }
    }

    // The part charset takes precedence, and ISO-8859-1 is the final default.
    if(partCharset.length() != 0) {
      charset = partCharset;
    }
    if(charset.length() == 0) {
      charset = "ISO-8859-1";
    }

    if(text[1].length() > 0) {
      int last;

      if(encoding.compareToIgnoreCase("base64") == 0) {
        text[1] = decodeBase64Text(charset, text[1]);

        last = text[1].length() - 1;
        // A trailing replacement character, such as one produced by a truncated multibyte
        // sequence, is dropped.
        if(last != -1 && text[1].charAt(last) == '\ufffd') {
          text[1] = text[1].substring(0, last);
        }
      }
      else if(encoding.compareToIgnoreCase("quoted-printable") == 0) {
        text[1] = decodeText(charset, text[1]);

        last = text[1].length() - 1;
        if(last != -1 && text[1].charAt(last) == '\ufffd') {
          text[1] = text[1].substring(0, last);
        }
      }
    }

    if(!isText) {
      // A non-text body is dropped, but the header lines are still summarized.
      text[1] = "";
    }

    if(isHTML) {
      // Очищаем HTML
      boolean bracket = false;
      // Text is kept only while currentTag is empty. After a title, style, script, noscript or
      // iframe tag, its name stays in currentTag and the text after it is suppressed until the
      // next '<'. So "<title>Hi</title>Body" gives "Body".
      StringBuilder currentTag = new StringBuilder();

      char[] chars = text[1].toCharArray();
      text[1] = "";
      for(char c : chars) {
        if(c == '<') {
          currentTag = new StringBuilder();
          bracket = true;
        }
        else {
          // Собираем имя тега
          if(bracket) {
            // The closing '>' is appended as well, and startsWith ignores it.
            currentTag.append(c);
          }

          // Отсекаем все тексты от тегов с некоторыми игнорируемыми именами
          else if(currentTag.length() == 0) {
            text[1] += c;
          }

          if(c == '>') {
            currentTag = new StringBuilder(currentTag.toString().toLowerCase(Locale.ENGLISH));

            boolean denied = false;

            if(currentTag.toString().startsWith("title")) {
              denied = true;
            }
            else if(currentTag.toString().startsWith("style")) {
              denied = true;
            }
            else if(currentTag.toString().startsWith("script")) {
              denied = true;
            }
            else if(currentTag.toString().startsWith("noscript")) {
              denied = true;
            }
            else if(currentTag.toString().startsWith("iframe")) {
              denied = true;
            }
            else if(currentTag.toString().startsWith("td")) {
              // пробелы между ячейками таблиц
              text[1] += " ";
            }

            if(!denied) {
              currentTag = new StringBuilder();
            }

            bracket = false;
          }
        }
      }

      // &nbsp; is the only entity decoded.
      text[1] = text[1].replace("&nbsp;", " ");
    }

    // Заменяем переводы строк и табуляции пробелами и убираем повторяющиеся пробелы
    text[1] = text[1].replace("\r", " ");
    // Replacing double spaces repeats until none are left. At most one leading space can then
    // remain, so one substring is enough.
    text[1] = text[1].replace("\n", " ");
    text[1] = text[1].replace("\t", " ");
    while(text[1].contains("  ")) {
      text[1] = text[1].replace("  ", " ");
    }
    if(text[1].startsWith(" ")) {
      text[1] = text[1].substring(1);
    }

    String result = "<small>";

    // The saved header is used here, and it may have been re-decoded with the part charset.
    String from = decodeHeader("from:", header, true);
    result += "<b>From:</b> " + from;

    String to = decodeHeader("to:", header, true);
    // To is hidden only when it names undisclosed recipients without an address.
    if(to.length() > 0 && (!to.contains("undisclosed-recipients") || to.contains("@"))) {
      result += "<br><b>To:</b> ";
      result += to;
    }

    String subject = decodeHeader("subject:", header, true);
    if(subject.length() > 0) {
      result += "<br><b>Subj:</b> ";
      result += subject;
    }

    if(text[1].length() > 0) {
      String message = text[1];

      // Сокращаем длинные линии из символов '=' и '-'
      while(message.contains("===")) {
        // Runs of '=' and of '-' shrink to two, so "=====" becomes "==".
        message = message.replace("===", "==");
      }
      while(message.contains("---")) {
        message = message.replace("---", "--");
      }

      // Here l stays -1 and the message stays whole when it fits and escape is true. A message
      // longer than maxTextLen is cut there, and with escape false even a short message gets an
      // ellipsis.
      int l = -1;
      if(message.length() > maxTextLen) {
        l = maxTextLen;
      }
      else if(!escape) {
        l = message.length();
      }

      if(l > 0) {
        // При обрезке удаляем пробелы в конце
        while(l > 0 && message.charAt(l - 1) == ' ') {
          --l;
        }
        // A dangling one-character word is also removed. For "see a test" with maxTextLen 5, l
        // goes from 5 to 3 and the result is "see…".
        if(l > 1 && message.charAt(l - 2) == ' ') {
          l -= 2;
        }
        message = message.substring(0, l) + "…";
      }

      result += "<br><b>Text:</b> ";
      // The body is always escaped, whatever the escape flag is.
      message = message.replace("<", "&lt;");
      message = message.replace(">", "&gt;");

      result += message;
    }

    if(attachment.length() > 0) {
      result += "<br><b>Attachment:</b> ";
      result += attachment;
    }

    String userAgent = decodeHeader("user-agent:", header, true);
    if(userAgent.length() == 0) {
      // X-Mailer is the fallback when there is no User-Agent.
      userAgent = decodeHeader("x-mailer:", header, true);
    }
    if(userAgent.length() > 0) {
      result += "<br><b>Agent:</b> ";
      result += userAgent;
    }

    String date = decodeHeader("date:", header, true);
    if(date.length() > 0) {
      result += "<br><b>Date:</b> ";
      result += date;
    }

    result += "</small>";

    return result;
  }

  /**
   * Decodes in place, since the write position never passes the read position; '=' before CR
   * or LF is a soft line break. '_' stays: only a Q encoded word reads it as a space.
   */
  private static byte[] decodeQuotedPrintable(String text) {
    byte[] buffer = text.getBytes();

    int len = buffer.length;
    int pos = 0;
    for(int i = 0; i < len; i++) {
      if(buffer[i] == (byte) '=') {
        if(i + 2 < len) {
          if(buffer[i + 1] != (byte) '\r' &&
              buffer[i + 1] != (byte) '\n') {
            // Two hex digits form one byte, so "A=3Db" becomes "A=b". An '=' among the last two
            // bytes writes nothing, and the bytes after it are copied as they are.
            buffer[pos++] = (byte) (16 * Character.digit(buffer[++i], 16) +
                Character.digit(buffer[++i], 16));
          }
          else {
            // Мягкий перенос строки пропускаем
            i++;
            // A CRLF after '=' skips both bytes. Because i + 2 < len was checked, this index stays
            // in range.
            if(buffer[i + 1] == (byte) '\r' || buffer[i + 1] == (byte) '\n') {
              i++;
            }
          }
        }
      }
      else {
        buffer[pos++] = buffer[i];
      }
    }

    // Only the first pos bytes hold decoded data.
    byte[] result = new byte[pos];
    for(int i = 0; i < pos; i++) {
      result[i] = buffer[i];
    }

    return result;
  }

  /**
   * The input looks like "?charset?encoding?data?". Splitting on '?' leaves an empty item 0, and
   * the trailing empty item is dropped by split. The charset is set even when data stays null. An
   * unknown encoding letter or an exception keeps the whole word's text as raw bytes.
   */
  private static EncodedWord parseEncodedWord(String wordNorm) {
    EncodedWord word = new EncodedWord(null);

    try {
      String[] item = wordNorm.split("\\x3F");
      word.charset = item[1];
      if(item.length > 3) {
        // Данные могут содержать '?', поэтому склеиваем остаток
        for(int i = 4; i < item.length; ++i) {
          // The parts are rejoined without the '?' marks that split removed.
          item[3] += item[i];
        }

        switch(item[2].toLowerCase(Locale.ENGLISH).charAt(0)) {
          case 'q': // quoted-printable
            // In Q encoding '_' means a space, so it is replaced before the hex escapes are
            // decoded.
            word.data = decodeQuotedPrintable(item[3].replace('_', ' '));
            break;

          case 'b': // base64
            word.data = Base64.decode(item[3], Base64.DEFAULT);
            break;

          default:
            word.data = wordNorm.getBytes();
        }
      }
    }
    catch(Exception e) {
      word.data = wordNorm.getBytes();
    }

    return word;
  }

  /**
   * Splits on a literal string, dropping empty segments but a leading one, and never returns an
   * empty array: "aXXbXX" split by "XX" gives "a" and "b", "XXa" gives "" and "a", and "" gives one
   * empty string. So part 0 is always the preamble, even when a MIME body has none.
   */
  private static String[] splitBy(String text, String splitString) {
    List<String> result = new ArrayList<String>();

    int prevPos = 0;
    int currentPos = text.indexOf(splitString);
    if(currentPos == -1) {
      // Нет разделяющей строки
      result.add(text);
    }
    else {
      // Разбиваем, начало и конец не отрезаем
      do {
        // Adjacent separators add no empty part, but a separator at position 0 adds an empty
        // leading part.
        if(prevPos != currentPos || currentPos == 0) {
          result.add(text.substring(prevPos, currentPos));
        }

        prevPos = currentPos + splitString.length();
        currentPos = text.indexOf(splitString, prevPos);
      } while(currentPos != -1);

      if((text = text.substring(prevPos)).length() > 0) {
        result.add(text);
      }
    }

    if(result.size() == 0) {
      result.add("");
    }

    return result.toArray(new String[result.size()]);
  }

  /**
   * A name is returned only for a part whose content-disposition mentions "attachment". The
   * filename parameter is used first, then the content-type name. If neither is found, or the part
   * is not an attachment, null is returned. Only the header up to the first blank line is read.
   */
  private static String findAttachmentName(String text) {
    String result = "";
    boolean isAttachment = false;

    // Парсим заголовок
    int p = text.indexOf("\n\n");
    if(p == -1) {
      return null;
    }
    text = text.substring(0, p);
    String[] items = decodeHeader("content-disposition:", text, true).split(";");
    for(String item : items) {
      if(item.toLowerCase(Locale.ENGLISH).contains("attachment")) {
        isAttachment = true;
      }
      else {
        p = item.indexOf("=");
        if(p != -1) {
          String name = item.substring(0, p);
          String value = item.substring(p + 1);

          // Spaces are removed from the parameter name but not from its value.
          if(name.replace(" ", "").compareToIgnoreCase("filename") == 0) {
            result = value.replace("\"", "");
            break;
          }
        }
      }
    }

    if(isAttachment) {
      // Имя в content-disposition не найдено, ищем в content-type
      if(result.length() <= 0) {
        items = decodeHeader("content-type:", text, true).split(";");
        for(String item : items) {
          p = item.indexOf("=");
          if(p != -1) {
            String name = item.substring(0, p);
            String value = item.substring(p + 1);

            if(name.replace(" ", "").compareToIgnoreCase("name") == 0) {
              result = value.replace("\"", "");
              break;
            }
          }
        }
      }

      // Ничего не нашли
      if(result.length() <= 0) {
        return null;
      }
    }
    else {
      result = null;
    }

    return result;
  }
}
