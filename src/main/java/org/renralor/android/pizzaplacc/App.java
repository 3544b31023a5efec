/*
 * Holds the app's shared state for the whole process: the logged-in user, a flag, the database,
 * remote services, a queue that loads logos, and the temp folders. onCreate sets the main thread
 * to top priority, gets the database and starts the logo queue. It then calls initStorage, which
 * empties and recreates both temp folders, so temp files never survive a restart. The exit path
 * runs in order: wantToExit shows a confirm dialog, the yes button sends the EXIT broadcast, and
 * the process is killed two seconds later.
 */
package org.renralor.android.pizzaplacc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.util.Locale;
import java.util.Random;

import org.renralor.android.pizzaplacc.entities.User;
import org.renralor.android.pizzaplacc.tools.AsyncTaskQueue;
import org.renralor.android.pizzaplacc.tools.FileTools;

public class App extends Application {
    /**
     * Only stored here; other code reads and writes it through the getter and setter.
     */
    private boolean tasksDoneAfterOpen = false;
    private User loggedInUser = null;
    private AsyncTaskQueue logoLoaderQueue = null;
    public File externalStorageDir = null;
    private File tempDir = null;
    private Random random = new Random();
    private Database database = null;
    private RemoteServices remoteServices=null;

    public boolean getTasksDoneAfterOpen() {
        return this.tasksDoneAfterOpen;
    }

    public void setTasksDoneAfterOpen(final boolean tasksDoneAfterOpen) {
        this.tasksDoneAfterOpen = tasksDoneAfterOpen;
    }

    public User getLoggedInUser() {
        return this.loggedInUser;
    }

    public void setLoggedInUser(final User loggedInUser) {
        this.loggedInUser = loggedInUser;
    }

    @Override
    public void onCreate() {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        this.database = Database.getDatabase(this);
        // The pool has one thread more than the number of cores, so 4 cores give 5 threads at
        // normal priority.
        this.logoLoaderQueue = new AsyncTaskQueue(Runtime.getRuntime().availableProcessors() + 1, Thread.NORM_PRIORITY);
        this.logoLoaderQueue.start();
        this.initStorage();
    }

    public void initStorage() {
        // The path is the external storage root plus /Android/data/<package name>/.
        this.externalStorageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + this.getPackageName() + "/");
        if (!this.externalStorageDir.exists()) {
            this.externalStorageDir.mkdirs();
        }
        // getTempFile builds its paths from tempDir, so it only works after initStorage has run.
        this.tempDir = new File(this.externalStorageDir.getAbsolutePath() + "/.temp");
        // Contents from earlier runs are cleared here before the folder is created again.
        FileTools.deleteDirectory(this.tempDir);
        this.tempDir.mkdirs();
        // The private "temp" folder is cleared as well; getTempFileInternal calls getDir again
        // each time.
        FileTools.deleteDirectory(this.getDir("temp", MODE_PRIVATE));
    }

    public Database getDatabase() {
        // A fallback in case onCreate has not set the database.
        if(this.database==null)
            this.database = new Database(this);
        return this.database;
    }
    public RemoteServices getRemoteServices() {
        // Created on the first call and reused after that.
        if(this.remoteServices==null)
            this.remoteServices = new RemoteServices(this);
        return this.remoteServices;
    }

    public AsyncTaskQueue getLogoLoaderQueue() {
        return this.logoLoaderQueue;
    }

    public File getTempFile(final String ext) {
        // For ext "jpg" the name is temp_<millis>_<random>.jpg, and a null ext gives no extension.
        // The random int can be negative, as in temp_..._-42.
        return new File(this.tempDir.getAbsolutePath() + "/temp_" + System.currentTimeMillis() + "_" + this.random.nextInt() + ((ext == null) ? "" : ("." + ext)));
    }

    public File getTempFileInternal(final String ext) {
        return new File(this.getDir("temp", MODE_PRIVATE).getAbsolutePath() + "/temp_" + System.currentTimeMillis() + "_" + this.random.nextInt() + ((ext == null) ? "" : ("." + ext)));
    }

    /**
     * Static, so any activity can ask to exit. The "no" button's listener is empty, so that button
     * only closes the dialog.
     */
    public static void wantToExit(final Activity activity) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.pop_msg_kilepes));
        builder.setPositiveButton(activity.getString(R.string.pop_btn_igen), new ExitClickListener(activity));
        builder.setNegativeButton(activity.getString(R.string.pop_btn_nem), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
            }
        });
        builder.create().show();
    }

    public static void terminate() {
        System.exit(0);
    }

    private static class ExitClickListener implements DialogInterface.OnClickListener {
        private Application app;

        public ExitClickListener(final Activity activity) {
            this.app = activity.getApplication();
        }

        @Override
        public void onClick(final DialogInterface dialog, final int id) {
            // The broadcast lets receivers shut down first. The thread then waits 2 s and exits;
            // terminate is in finally, so an interrupted sleep still ends the process.
            final Intent intent = new Intent("org.renralor.android.pizzaplacc.EXIT");
            this.app.sendBroadcast(intent);
            new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(2000L);
                    } catch (final Exception ex) {}
                    finally {
                        App.terminate();
                    }
                }
            }.start();
        }
    }
    /**
     * Gives "hu" only for a Hungarian default locale and "en" for anything else, so German also
     * gives "en".
     */
    public static String getLanguage() {
        String language = Locale.getDefault().getLanguage();
        if (!language.equals("hu")) {
            language = "en";
        }
        return language;
    }
}
