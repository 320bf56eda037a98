/*
 * Watches for contact changes and, on a change, may start a background reload of the contact list
 * through Utils2.loadContacts. It does nothing on devices from one manufacturer matched by name,
 * while an earlier sync thread is alive, or when no activity is current. It also acts only while
 * Data.contactsUpdateCount is zero, and increments that count before starting the thread.
 */
package com.quatelin.main;

import android.database.ContentObserver;

import data.Data;

import utils.Logger;
import utils.Utils2;

class ContactsObserver extends ContentObserver {

    public ContactsObserver() {
        // With a null handler, onChange runs on whichever thread delivers the notification.
        super(null);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        Logger.logInfo("contacts", "MyContentObserver change - Data.contactsUpdateCnt: " + Data.contactsUpdateCount);
        if(!Data.deviceInfo.getManufacturer().toLowerCase().contains("samsung")) {
            if(Data.syncThread == null || !Data.syncThread.isAlive()) {
                if(Data.currentActivity != null) {
                    if(Data.contactsUpdateCount == 0) {
                        Logger.logInfo("contacts", "update contact list");
                        Data.contactsUpdateCount++;
                        Data.syncThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Data.loggingIn is set before the load and is not reset in
                                    // this method.
                                    Data.loggingIn = true;
                                    Utils2.loadContacts(Data.currentActivity);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        Data.syncThread.start();
                    }
                }
            }
        }
    }
}
