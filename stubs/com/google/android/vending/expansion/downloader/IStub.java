/*
 * Stand-in for the expansion downloader library's IStub: the receiving end of the messages
 * between the download service and its client.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {
    Messenger getMessenger();

    void connect(Context c);

    void disconnect(Context c);
}
