// Stand-in for the X5 web SDK's console message, fed from the system WebView's one.
package com.tencent.smtt.export.external.interfaces;

public interface ConsoleMessage {
    enum MessageLevel { TIP, LOG, WARNING, ERROR, DEBUG }

    MessageLevel messageLevel();

    String message();

    String sourceId();

    int lineNumber();
}
