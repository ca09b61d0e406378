/*
 * Service that starts two async tasks with the application context each time it receives a start
 * command: SynchDB and SynchRanksAverages.
 */
package com.cynovo.mainPackage;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SynchDBService extends Service {
    public int onStartCommand(Intent lancia, int flags, int startId) {
        SynchDB synch = new SynchDB(getApplicationContext(), false);
        synch.execute();

        //lancio la classe che interroga il server e aggiorna i rank
        SynchRanksAverages ranks = new SynchRanksAverages(getApplicationContext());
        ranks.execute();

        // Asks the system to restart the service if it is killed, without guaranteeing that
        // onStartCommand is called again.
        return START_STICKY_COMPATIBILITY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients can only start the service.
        return null;
    }

}
