/*
 * Runs background work for the app on its own handler thread: each start intent's action picks a
 * numbered message for the work handler, and one "fw" variant relaunches the app's launcher
 * activity itself. A static counter and a static set of message tags track outstanding work,
 * shared by every instance. Once both are empty, messages 4 and 3 are queued to run 5 and 10
 * seconds later. onCreate must run before onStartCommand, because it creates the handler and the
 * context that later calls use.
 */
package com.galtenor.open;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.galtenor.kxqp.sdk.GameSdk;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;

public class BGService extends Service implements BusyTracker
{
  /**
   * Incremented by addBusy and decremented by removeBusy; each onStartCommand call pairs the two
   * around its own work.
   */
  private static int busyCount = 0;
  /**
   * Holds tags made of a class name plus a message number, such as "com.galtenor.open.BGService5";
   * being a set, adding the same tag twice keeps one entry.
   */
  private static Set busyMessages = new HashSet();
  public static int serviceState = 1;
  static Intent savedIntent;

  Context context;
  ConnectivityManager connectivityManager;
  Timer timer;
  UpdateManager updateManager;
  DownloadComponentService downloadService;
  private GameSdk gameSdk;

  private ActionReceiver receiver;
  private int restartCount = 0;
  static boolean running = false;
  boolean checking = false;
  private IBinder binder = new ServiceBinder(this);
  private Looper looper;
  private WorkHandler handler;
  /**
   * Schedules a delayed message on the work handler; messages other than 3 and 4
   * are tracked as busy until they are handled.
   */
  private void scheduleMessage(int nMsg, int time)
  {
    Log.i("BGService", "scheduleImplMsg nMsg=" + nMsg + ", time = " + time);
    if(nMsg != 3 && nMsg != 4) {
      addBusyMessage(this, nMsg);
    }
    // Dropping any queued message with the same number first means repeated scheduling restarts
    // the delay instead of queuing duplicates.
    handler.removeMessages(nMsg);
    Message msg = handler.obtainMessage(nMsg);
    // arg2 = 1 marks a delayed, scheduled message, while dispatchMessage sets arg2 = 0 for
    // messages coming from start intents.
    msg.arg2 = 1;
    handler.sendMessageDelayed(msg, time);
  }

  Handler mainHandler = new Handler();
  
  @Override
  public IBinder onBind(Intent intent)
  {
    return binder;
  }

  @Override
  public void onCreate()
  {
    Log.e("BGService", "onCreate###");
    connectivityManager = (ConnectivityManager) BGService.this.getSystemService(Context.CONNECTIVITY_SERVICE);
    
    // Work messages run on this thread's looper rather than the main thread; onDestroy quits the
    // looper.
    HandlerThread ht = new HandlerThread("BGService");
    ht.start();
    looper = ht.getLooper();
    handler = new WorkHandler(this, looper);
    context = getApplicationContext();
    
    VersionManager.getInstance().setContext2(context);
    updateManager = new UpdateManager(this, context);

    downloadService = new DownloadComponentService(this, context);
    gameSdk = GameSdk.getInstance();
    gameSdk.sdkInit(getApplicationContext());
    VersionManager.getInstance().deleteConveyingFlag();
  }

  @Override
  public void onDestroy()
  {
    Log.e("BGService", "onDestroy###");
    if(receiver!=null){
      unregisterReceiver(receiver);
      receiver = null;
    }
    looper.quit();
    if(timer != null){
      timer.cancel();
      timer = null;
    }
  }

  @Override
  public void onRebind(Intent intent)
  {
	  super.onRebind(intent);
  }
  
  @SuppressWarnings("unused")
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Every return path below calls removeBusy once, so the call leaves the counter where it found
    // it, apart from dispatched messages.
    addBusy(this);

    // A null intent arrives when the system restarts this sticky service.
    if (intent == null || intent.getAction() == null)
    {
      removeBusy(this);
      return START_STICKY;  //If the system kills the service after onStartCommand() returns, recreate the service and call onStartCommand(), but do not redeliver the last intent. Instead, the system calls onStartCommand() with a null intent
    }

    String action = intent.getAction();
    String selfPkgName = context.getPackageName();
    Log.d("BGService", "onStartCommand action=" + action);
    sendBroadcast(new Intent(selfPkgName + ".action.bindreq"));

    // Action mapping: gameverchk sends message 1, apkverchk sends 2, dmchk sends 5, and fw with
    // type 0 sends 6.
    if (intent.getAction().equals("com.galtenor.open.action.gameverchk"))
    {
      dispatchMessage(1, startId, intent);
    }
    else if (intent.getAction().equals("com.galtenor.open.action.apkverchk"))
    {
      dispatchMessage(2, startId, intent);
    }
    else if (intent.getAction().equals("com.galtenor.open.action.dmchk"))
    {
      dispatchMessage(5, startId, intent);
    }
    else if(intent.getAction().equals("com.galtenor.open.action.fw"))
    {
      int type = intent.getIntExtra("type", 0);
      Log.d("BGService", "ACT_NEW_VERSION type=" + type);
      if(type == 0) {
        dispatchMessage(6, startId, intent);
        // A static copy of the fw intent is kept after message 6 is queued.
        savedIntent = new Intent(intent);
        
      }
      else
      {
        if(type == 1)
        {          
          // MODE_MULTI_PROCESS exists only from API 11. Older releases get MODE_PRIVATE.
          getSharedPreferences(
              "excl_lb_gameInfo", 
              Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE).edit().remove("runningGameId").commit();
          
          VersionManager manager = VersionManager.getInstance();
          manager.conveyGame("20000");
          String newPath = manager.getNewVersionPath();          
          Log.d("BGService", "after convey newPath=" + newPath);
          // The launcher activity is started only when conveyGame left a new version path.
          if (newPath != null)
          {
            GameUtil.getIntance().killThirdProcesses();
            Intent intent1 = new Intent(Intent.ACTION_MAIN);
            intent1.addCategory(Intent.CATEGORY_LAUNCHER);
            intent1.setPackage(getPackageName());
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent1);
          }          
        }        
      }
    }
    removeBusy(this);
    return START_STICKY;
  }

  private void dispatchMessage(int msg, int startId, Intent intent)
  {
    // Nothing here calls removeBusy, so each dispatched message raises the count by one until some
    // other code lowers it.
    addBusy(this);

    Log.d("BGService", "handleMsg msg=" + msg);
    Message message = handler.obtainMessage(msg, intent);
    // The start id travels in arg1 and the intent in obj.
    message.arg1 = startId;
    message.arg2 = 0;
    handler.sendMessage(message);
  }  

  @Override
  public boolean onUnbind(Intent intent)
  {
    return super.onUnbind(intent);
  }

  public static boolean isBusy()
  {
    // The service counts as busy while the counter is positive or any message tag is still
    // pending.
    return busyCount > 0 || !busyMessages.isEmpty();
  }
  @Override
  public final synchronized void addBusy(Object obj)
  {
    busyCount++;
    Log.d("BGService", "add o=" + obj.getClass().getName() + ", busyCount=" + (busyCount+busyMessages.size()));
  }
  @Override
  public final synchronized void addBusyMessage(Object obj, int nMsg)
  {
    String msg = obj.getClass().getName() + String.valueOf(nMsg);
    busyMessages.add(msg);
    Log.d("BGService", "add msg=" + msg + ", busyCount=" + (busyCount + busyMessages.size()));
  }
  @Override
  public final synchronized void removeBusy(Object obj)
  {
    // When both the counter and the tag set reach empty, message 4 is scheduled at 5000 ms and
    // message 3 at 10000 ms. scheduleMessage does not tag 3 or 4, so they never keep the service
    // busy.
    busyCount--;
    Log.d("BGService", "remove o=" + obj.getClass().getName() + ", busyCount=" + (busyCount+busyMessages.size()));
    if(!isBusy()) {
      scheduleMessage(4, 5000);
      scheduleMessage(3, 10000);
    }
  }
  @Override
  public final synchronized void removeBusyMessage(Object obj, int nMsg)
  {
    String msg = obj.getClass().getName() + String.valueOf(nMsg);
    // Only a tag that is actually pending is removed, so an unmatched removal never triggers the
    // idle scheduling.
    if (busyMessages.contains(msg))
    {
      busyMessages.remove(msg);
      Log.d("BGService", "remove msg=" + msg + ", busyCount=" + (busyCount + busyMessages.size()));
      if(!isBusy()) {
        scheduleMessage(4, 5000);
        scheduleMessage(3, 10000);
      }
    }
  }

}
