package net.obvovan.clear2voip.service;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import net.obvovan.clear2voip.service.RegistrationDataParcel;
import net.obvovan.clear2voip.service.StatisticsParcel;

/**
 * The binder of VoipService, as Clear2VoIPClient uses it.
 */
interface IVoipService {
    void setConfig(String name, String value);
    void commitConfig();
    String getCallUrl(String key);
    boolean getMute(String key);
    void hangup(String key);
    boolean isInitialized();
    boolean isRegistered();
    String getSessionId(String key);
    void localHold(String key, boolean state);
    void mute(boolean state);
    void muteByKey(String key, boolean state);
    void reject(String key);
    void removeFromForeground();
    boolean addToForegroundWithNotification(in Notification notification);
    boolean addToForegroundMinimal(int iconId, String title, String message, in Intent intent);
    boolean addToForegroundExtended(int notificationId, int iconId, in Bitmap preloadedIcon, String title, String message, in Intent intent);
    void addToForegroundForInitialization();
    long getCallStartTime(String callKey);
    StatisticsParcel getStatistics(String callKey);
    void start();
    void stop();
    void setAutoRestart(boolean state);
    void unregister();
    void reregister();
    void setAccount(in RegistrationDataParcel data);
    void dumpStatisticsToLog(boolean on);
    void setLogLevel(int level);
    void dial(String number);
    void doAction(String action);
    void setAudioRoute(String route);
    String getAudioRoute();
    boolean isBluetoothAvailable();
    void DTMF(String callKey, char number);
    void setWakeupTime(int wakeupTime);
    void answer(String key);
    String getCallState(String callKey);
    String getCallKeyForIndex(int callIndex);
    int getNumberOfCalls();
    void setEcFixedDelay(int delay);
    void stopService();
}
