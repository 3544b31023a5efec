/*
 * Shows the shopping cart stored in the local database as a list, lets the user raise, lower or
 * delete items, and keeps the total and packaging sums on screen up to date. onCreate reads the
 * cart, binds KosarListaAdapter and starts a background fetch of sizes, which are used to name
 * pizza rows. Pressing the order button starts two parallel fetches, one for the cart's products
 * and one for shop settings, that share a countdown counter. The fetch that finishes last runs
 * validateKosarFinished, which checks the ban text, app version, ordering flag, minimum sum,
 * opening state and product availability before it opens OrderActivity. Thumbnails load through
 * ImagesLoader on a two-worker task queue that is paused in onStop and resumed in onStart.
 */
package org.renralor.android.pizzaplacc.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.renralor.android.pizzaplacc.App;
import org.renralor.android.pizzaplacc.Config;
import org.renralor.android.pizzaplacc.Database;
import org.renralor.android.pizzaplacc.ImageManager;
import org.renralor.android.pizzaplacc.R;
import org.renralor.android.pizzaplacc.RemoteServices;
import org.renralor.android.pizzaplacc.entities.Beallitas;
import org.renralor.android.pizzaplacc.entities.KosarTetel;
import org.renralor.android.pizzaplacc.entities.Meret;
import org.renralor.android.pizzaplacc.entities.Termek;
import org.renralor.android.pizzaplacc.tools.Activities;
import org.renralor.android.pizzaplacc.tools.AsyncTaskQueue;
import org.renralor.android.pizzaplacc.tools.Device;
import org.renralor.android.pizzaplacc.tools.MultiImageLoader;
import org.renralor.android.pizzaplacc.tools.Tools;

public class CartActivity extends TabbedActivityBase {

    private RemoteServices remoteServices;
    private Button btn_rendeles;
    private AsyncTaskQueue asyncTaskQueue;
    private ProgressBar progressBar;
    private ListView lv_lista;
    /**
     * Cart rows as read in onCreate. The delete handler removes entries from this list, while the
     * quantity buttons change the items in place, so the adapter and the totals always read from
     * this one list.
     */
    private ArrayList<KosarTetel> cartContent = null;
    private TextView tv_fizetendo_ar, tv_lista_ures,tv_csomag_ar;
    private KosarListaAdapter listaAdapter;
    /**
     * Set from the launching intent's extra and read by onKeyDown to choose between closing this
     * screen and navigating to CategoriesActivity.
     */
    private boolean finishOnBack = false;
    /**
     * Both sums are recomputed from scratch by fizetendoArFrissites; osszesen is also the value
     * compared against the server's minimum order sum during validation.
     */
    private int osszesen = 0,csomagolas=0;
    /**
     * Groups thousands using the default locale's separator, so 12500 is shown as "12,500" in a
     * US-style locale; it formats the total, the packaging sum and each row price.
     */
    private DecimalFormat format = new DecimalFormat("#,###");
    /**
     * Stays null until getMeretFromURLTask finishes, and also when that fetch fails; pizza rows
     * then show only the plain product name.
     */
    private List<Meret> meretek = null;
    /**
     * Both are filled by the two validation tasks and are left null when their request throws,
     * which validateKosarFinished treats as a failed check.
     */
    private List<Termek> validTermekek = null;
    private Beallitas beallitasok = null;
    private ImageManager imageManager;
    private ImagesLoader imagesLoader;
    // number of downloads still pending before the cart can be validated
    private int letoltendoAnyagDarab = 0;
    private View ll_csomag_ar;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back key handling: super.onKeyDown still runs after either branch.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (finishOnBack)
                finish();
            else
                Activities.navigateToActivity(this, CategoriesActivity.class);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContent(R.layout.cart);

        setCurrent(R.id.kosar);

        setHeaderContent(false);
        setHeaderCloseText(R.string.tv_etlap);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        lv_lista = (ListView) findViewById(R.id.listView);
        tv_fizetendo_ar=(TextView)findViewById(R.id.tv_fizetendo_ar);
        tv_lista_ures=(TextView)findViewById(R.id.tv_lista_ures);
        btn_rendeles=(Button)findViewById(R.id.btn_rendeles);
        ll_csomag_ar=findViewById(R.id.ll_csomag_ar);
        tv_csomag_ar=(TextView)findViewById(R.id.tv_csomag_ar);

        // Density turns 70 dp into pixels for the saved thumbnail height, e.g. a density of 2.0
        // gives a maximum of 140 px.
        float density = getResources().getDisplayMetrics().density;
        // The queue must exist and be started before ImagesLoader is built, because the loader's
        // constructor hands it this queue for its image work.
        asyncTaskQueue = new AsyncTaskQueue(2, Thread.NORM_PRIORITY);
        asyncTaskQueue.start();
        imageManager = new ImageManager((App)getApplication(), "product_thumb");

        imageManager.setSavedMaxHeight((int)(70*density), ImageManager.SIZE_SMALL);
        imagesLoader = new ImagesLoader();
        // The cache size is 256*1024, that is 262144, in whatever unit MultiImageLoader uses for
        // its bitmap cache.
        imagesLoader.setBitmapCacheSize(256*1024);

        if (savedInstanceState != null && savedInstanceState.containsKey("saved"))
            savedInstanceState.getBoolean("saved");

        if (getIntent().hasExtra("finishOnBack"))
            finishOnBack = getIntent().getBooleanExtra("finishOnBack", false);

        // The read is wrapped in beginWriting/endWriting. If it throws, cartContent stays null and
        // the adapter shows the empty-cart state.
        Database db = Database.getDatabase(getApplicationContext());
        db.beginWriting();
        try
        {
            cartContent = new ArrayList<>(db.getKosarTartalom());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            db.endWriting();
        }
        lv_lista.setOnItemClickListener(itemClickListener);

        listaAdapter = new KosarListaAdapter();
        lv_lista.setAdapter(listaAdapter);

        // Totals are computed right away from the cart. Sizes only affect row names, so prices
        // don't have to wait for the size fetch.
        fizetendoArFrissites();

        remoteServices = ((App)getApplication()).getRemoteServices();
        try
        {
            new getMeretFromURLTask().execute();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Marks the bundle so onCreate can tell that it is a recreation rather than a first start.
        outState.putBoolean("saved", true);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Image loading is resumed here and paused in onStop, so queued thumbnail work runs only
        // while the activity is visible.
        asyncTaskQueue.resumeExecution();

    }

    @Override
    protected void onStop()
    {
        super.onStop();
        asyncTaskQueue.suspendExecution();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        try
        {
            // Stops the image queue's workers; any exception from quitting is ignored.
            asyncTaskQueue.quit();
        }
        catch (Exception e)
        {

        }
    }

    public void onRendelesClick(View v)
    {
        // Validation starts only for a non-empty cart with a network connection. Otherwise a toast
        // is shown and nothing is fetched.
        if(cartContent!=null && !cartContent.isEmpty())
        {
            if (!Device.isNetworkAvailable(getApplicationContext())) {
                Toast.makeText(this, getString(R.string.msg_no_net), Toast.LENGTH_SHORT).show();
                return;
            }
            validateKosarProcess();
        }
        else
        {
            Toast.makeText(this, "A kosarad üres!", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Builds a comma-joined id list from the cart, e.g. items with product ids 12, 7 and 12 give
     * "12,7,12" with the duplicate kept, and starts both server fetches. Their onPostExecute
     * callbacks both run on the UI thread, so the shared counter is never lowered by two threads
     * at once.
     */
    private void validateKosarProcess()
    {
        // This must match the number of tasks started below. Each task lowers it once in its
        // onPostExecute, even when its request throws. The task that sees zero after its own
        // decrement is the one that runs validation.
        letoltendoAnyagDarab=2;

        ArrayList<String> productIds=new ArrayList<String>();
        for(KosarTetel kt:cartContent)
        {
            productIds.add(String.valueOf(kt.product_id));
        }
        String ids= Tools.implode(",",productIds);

        try
        {
            new getTermekFromURLTask().execute(ids);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            new getBeallitasokFromURLTask().execute();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Runs once both fetches are done. The checks run in a fixed order, and the first one that
     * fails shows its message and returns, so a ban is reported before an outdated version, and a
     * closed shop only once the minimum sum is met.
     */
    private void validateKosarFinished()
    {
        if(beallitasok==null || validTermekek==null)
        {
            Toast.makeText(this, "Nem sikerült az adatok ellenőrzése, próbáld újra!", Toast.LENGTH_LONG).show();
            return;
        }
        // A negative number or a null string means the settings answer is incomplete, and the
        // order is not allowed to proceed on partial data.
        if(beallitasok.android_ver<0 || beallitasok.rendeles_aktiv<0 || beallitasok.minimum_osszeg<0 ||
                beallitasok.nyitva<0 || beallitasok.kiszallitasi_ido==null
            || beallitasok.tiltas==null
           )
        {
            Toast.makeText(this, "Hiba az adatok ellenőrzése közben, próbáld újra!", Toast.LENGTH_LONG).show();
            return;
        }
        SharedPreferences sharedPrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        // Non-empty ban text is saved under "tiltas" and shown in a dialog that can't be
        // dismissed; an empty text clears the saved value, so a lifted ban is forgotten.
        if(beallitasok.tiltas.length()>0)
        {
            sharedPrefs.edit().putString("tiltas", beallitasok.tiltas).commit();
            showPopUpBanned(null, beallitasok.tiltas);
            return;
        }
        else
        {
            sharedPrefs.edit().putString("tiltas", "").commit();
        }

        // -1 marks a failed package lookup and stops validation rather than comparing an unknown
        // version.
        int versionCode=-1;

        try
        {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(),0);
            versionCode = info.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        if(versionCode==-1)
        {
            Toast.makeText(this, "Nem sikerült a verzió ellenőrzése, próbáld újra!", Toast.LENGTH_LONG).show();
            return;
        }

        // For example, an installed versionCode of 14 against android_ver 15 opens the store
        // prompt and no order is placed.
        if(versionCode<beallitasok.android_ver)
        {
            MarketPopup(getString(R.string.pop_tit_ujverzio), getString(R.string.pop_msg_ujverzio));
            return;
        }
        // Ordering must be exactly 1; any other value, including 2, blocks it.
        if(beallitasok.rendeles_aktiv!=1)
        {
            Activities.showPopUp(getString(R.string.pop_tit_info), getString(R.string.pop_msg_rendeles_tiltva), CartActivity.this);
            return;
        }
        // For example, with osszesen 1800 and minimum_osszeg 2000, the popup shows the 2000 limit
        // and the order is refused.
        if(osszesen<beallitasok.minimum_osszeg)
        {
            Activities.showPopUp("", getString(R.string.pop_msg_hiba_minimal, beallitasok.minimum_osszeg), CartActivity.this);
            return;
        }
        if(beallitasok.nyitva!=1)
        {
            Activities.showPopUp(getString(R.string.pop_tit_zarva), getString(R.string.pop_msg_etterem_zarva), CartActivity.this);
            return;
        }

        // Ids are compared as strings because the cart side was also turned into strings for the
        // request.
        ArrayList<String> validIds=new ArrayList<String>();
        for(Termek t:validTermekek)
        {
            validIds.add(String.valueOf(t.id));
        }

        ArrayList<String> nemTalaltak=new ArrayList<String>();

        // Every cart item whose product id is missing from the server's answer adds its name; a
        // product that appears twice in the cart is listed twice.
        for(KosarTetel kt:cartContent)
        {
            if(!validIds.contains(String.valueOf(kt.product_id)))
            {
                nemTalaltak.add(kt.name);
            }
        }

        // Unavailable products only produce a warning; the user has to remove them and press order
        // again before OrderActivity can open.
        if(nemTalaltak.size()>0)
        {
            Activities.showPopUpDialog("Figyelem!", Tools.implode(", ",nemTalaltak)+
                    " jelenleg nem rendelhető.\nKérlek, töröld a kosárból!", "OK", this);
        }
        else
        {
            goToOrderActivity();
        }
    }

    /**
     * Passes the validated settings to OrderActivity as Gson JSON. FLAG_ACTIVITY_CLEAR_TOP reuses
     * an existing OrderActivity in the task and clears the activities above it.
     */
    private void goToOrderActivity()
    {
        Intent intent = new Intent(this, OrderActivity.class);
        intent.putExtra("beallitasok", (new Gson()).toJson(beallitasok));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, ACTIVITY_DEFAULT);
    }

    /**
     * Adds up getPrice and getCsomag over every item. For example, items priced 2500 and 1500 with
     * 100 packaging each give 4000 shown as total and 200 in the packaging row. Packaging is kept
     * out of osszesen, and its row is hidden when the sum is 0.
     */
    private void fizetendoArFrissites()
    {
        osszesen=0;
        csomagolas=0;
        if(cartContent!=null)
        {
            for(KosarTetel k:cartContent)
            {
                osszesen+=k.getPrice();
                csomagolas+=k.getCsomag();
            }
        }
        tv_fizetendo_ar.setText(format.format(osszesen));
        if(csomagolas>0)
        {
            ll_csomag_ar.setVisibility(View.VISIBLE);
            tv_csomag_ar.setText(format.format(csomagolas));
        }
        else
        {
            ll_csomag_ar.setVisibility(View.GONE);
        }

    }

    /**
     * doInBackground stores the sizes in a field and returns null; onPostExecute reads that field
     * on the UI thread. A failed request leaves the field null.
     */
    private class getMeretFromURLTask extends AsyncTask<Object, Object, Object>
    {
        private List<Meret> results = null;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<Meret> doInBackground(Object... params)
        {
            try
            {
                results = remoteServices.syncMeretek();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            super.onPostExecute(result);
            meretek=results;
            // Redraws the rows so pizza items can pick up their size names.
            listaAdapter.notifyDataSetChanged();
            fizetendoArFrissites();
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Reads cartContent directly by position. getCount also switches to the empty-cart view,
     * hiding the list and making the order button invisible (it keeps its space).
     */
    private class KosarListaAdapter  extends BaseAdapter
    {
        @Override
        public int getCount() {

            if(cartContent==null || cartContent.isEmpty())
            {
                tv_lista_ures.setVisibility(View.VISIBLE);
                lv_lista.setVisibility(View.GONE);
                btn_rendeles.setVisibility(View.INVISIBLE);
                return 0;
            }

            return cartContent.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            try
            {
                // Rows are recycled: a passed-in view is filled again instead of inflating a new
                // one.
                if(view == null)
                {
                    LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.cart_item, null);
                }
                TextView tv_name=(TextView)view.findViewById(R.id.tv_name);
                TextView tv_leiras=(TextView)view.findViewById(R.id.tv_leiras);
                TextView tv_feltetek=(TextView)view.findViewById(R.id.tv_feltetek);
                TextView tv_ar=(TextView)view.findViewById(R.id.tv_ar);
                ImageView image=(ImageView)view.findViewById(R.id.image);
                View btn_plus=view.findViewById(R.id.btn_plus);
                View btn_minus=view.findViewById(R.id.btn_minus);
                View btn_torol=view.findViewById(R.id.btn_torol);

                // Guards against a position beyond the list after a deletion.
                if(i<cartContent.size())
                {
                    KosarTetel k = cartContent.get(i);
                    if(k!=null)
                    {
                        tv_name.setBackgroundResource(R.drawable.button_submit);
                        // Each button carries its KosarTetel as a tag, so one shared listener per
                        // button type knows which item was pressed.
                        btn_minus.setTag(k);
                        btn_plus.setTag(k);
                        btn_torol.setTag(k);
                        btn_minus.setOnClickListener(minusClick);
                        btn_plus.setOnClickListener(plusClick);
                        btn_torol.setOnClickListener(torolClick);
                        // Focusable buttons inside a ListView row stop the row itself from
                        // receiving item clicks, so they are made non-focusable to keep
                        // itemClickListener working.
                        btn_minus.setFocusable(false);
                        btn_plus.setFocusable(false);
                        btn_torol.setFocusable(false);
                        btn_minus.setVisibility(View.VISIBLE);
                        btn_plus.setVisibility(View.VISIBLE);
                        btn_torol.setVisibility(View.VISIBLE);

                        tv_name.setText(k.product.nev_hu);
                        if( k.product.pizza==1)
                        {
                            String meretName="";
                            // For a pizza, the size name comes from every size whose type matches
                            // the item's ar_tipus. The names are concatenated, and if none match,
                            // or the sizes are not (yet) loaded, the plain product name set above
                            // stays.
                            if(meretek!=null)
                            {
                                for(Meret m:meretek)
                                {
                                    if(k.ar_tipus.equals(m.meret_tipus))
                                    {
                                        meretName+=m.meret_nev;
                                    }
                                }
                            }
                            if(meretName.length()>0) {tv_name.setText(k.name+" - "+meretName); }
                        }

                        // Builds an italic HTML list of the extras, each on its own line. For
                        // example, koretnev "A", an empty husnev and szosznev "C" give "<i>  +
                        // A</i><br><i>  + C</i>"; a <br> is added only when something is already
                        // in the text.
                        String tmp="";
                        tv_leiras.setText(Html.fromHtml(k.product.leiras_hu ));

                        if(k.koretnev.length()>0)
                            tmp+="<i>  + "+k.koretnev+"</i>";

                        if(k.husnev.length()>0)
                        {
                            tmp+=(tmp.length()>0?"<br>":"")+"<i>  + "+k.husnev+"</i>";
                        }

                        if(k.szosznev.length()>0)
                        {
                            tmp+=(tmp.length()>0?"<br>":"")+"<i>  + "+k.szosznev+"</i>";
                        }

                        if(k.feltet_nevek.length()>0)
                        {
                            tmp+=(tmp.length()>0?"<br>":"")+"<i>  + "+k.feltet_nevek+"</i>";
                        }
                        tv_feltetek.setText(Html.fromHtml(tmp));

                        // Shows the quantity, then the item price in the same grouped format as
                        // the totals.
                        tv_ar.setText(k.kosar.darab+ " db  "+format.format(k.getPrice())+" Ft");

                        // The thumbnail is fetched asynchronously on the task queue, keyed by
                        // product id, and placed into this row's ImageView.
                        imagesLoader.bindImage(k.product, k.product.id, image, true);

                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return view;
        }
    }

    /**
     * Raises the quantity in memory first and writes it to the database. If the update throws, the
     * increment is undone, so memory and database still agree before the list and totals refresh.
     */
    private View.OnClickListener plusClick = new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {
            KosarTetel item = (KosarTetel)view.getTag();
            item.kosar.darab++;

            Database db = Database.getDatabase(getApplicationContext());
            db.setSynchronousWrite(false);
            db.beginWriting();
            try
            {
                db.updateKosar(item.kosar);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                item.kosar.darab--;
            }
            finally
            {
                db.endWriting();
            }
            listaAdapter.notifyDataSetChanged();
            fizetendoArFrissites();
        }
    };

    private View.OnClickListener minusClick = new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {
            KosarTetel item = (KosarTetel)view.getTag();
            // Quantity never goes below 1 here; removing an item is done only by the delete
            // button.
            if(item.kosar.darab<=1) return;
            item.kosar.darab--;

            Database db = Database.getDatabase(getApplicationContext());
            db.setSynchronousWrite(false);
            db.beginWriting();
            try
            {
                db.updateKosar(item.kosar);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                item.kosar.darab++;
            }
            finally
            {
                db.endWriting();
            }
            listaAdapter.notifyDataSetChanged();
            fizetendoArFrissites();
        }
    };

    private View.OnClickListener torolClick = new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {
            // The item leaves the in-memory list only after the database delete succeeded, since
            // both steps share the try block.
            KosarTetel item = (KosarTetel)view.getTag();

            Database db = Database.getDatabase(getApplicationContext());
            db.setSynchronousWrite(false);
            db.beginWriting();
            try
            {
                db.deleteKosar(item.kosar);
                cartContent.remove(item);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                db.endWriting();
            }
            listaAdapter.notifyDataSetChanged();
            fizetendoArFrissites();
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
        {
            // Opens the product in view-only mode, sending the product and the current sizes as
            // JSON. Before the sizes arrive, Gson serialises the null list as "null".
            if(i>=cartContent.size()) return;
            Gson gson = new Gson();
            KosarTetel kt = cartContent.get(i);
            Intent intent = new Intent(CartActivity.this, ProductInfoActivity.class);
            intent.putExtra("termek", gson.toJson(kt.product));
            intent.putExtra("meretek", gson.toJson(meretek));
            intent.putExtra("viewOnly", true);
            startActivityForResult(intent, ACTIVITY_DEFAULT);
        }
    };

    /**
     * OK opens the app's store page and then ends the process; the skip button only closes the
     * dialog and leaves the user on the cart.
     */
    private void MarketPopup(String Title, String Message)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(Title);
        alert.setMessage(Message);
        alert.setPositiveButton(getString(R.string.pop_btn_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                Uri uri = Uri.parse("market://details?id=org.renralor.android.pizzaplacc");
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(goToMarket);
                terminate();
            }
        });
        alert.setNegativeButton(getString(R.string.pop_btn_kihagy), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        alert.create().show();
    }

    /**
     * The dialog can't be cancelled, so its one button, which calls App.terminate, is the only way
     * out.
     */
    private void showPopUpBanned(String Title, String Message)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(false);
        alert.setTitle(Title);
        alert.setMessage(Message);
        alert.setPositiveButton(getString(R.string.pop_btn_banned_pos), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                App.terminate();
            }
        });
        alert.create().show();
    }

    /**
     * Runs the parent's destroy step and then kills this app's own process.
     */
    public void terminate()
    {
        super.onDestroy();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * params[0] is the comma-joined id list from validateKosarProcess; the other arguments of
     * getTermekek are fixed.
     */
    private class getTermekFromURLTask extends AsyncTask<String, Object, Object> {
        private List<Termek> results = null;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<Termek> doInBackground(String... params)
        {
            try
            {
                results = remoteServices.getTermekek(0, params[0], null, true);
                }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            super.onPostExecute(result);
            // This lowers the pending-download counter on the UI thread, also when the request
            // failed. If it failed, results stays null, and validateKosarFinished reports that the
            // data could not be checked.
            letoltendoAnyagDarab--;
            // A null result here, from a failed request, is what makes validateKosarFinished show
            // its data-check error.
            validTermekek = results;

            if(letoltendoAnyagDarab==0)
            {
                validateKosarFinished();
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Requests only the six settings fields that validateKosarFinished checks.
     */
    private class getBeallitasokFromURLTask extends AsyncTask<Object, Object, Object>
    {
        private Beallitas results = null;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Beallitas doInBackground(Object... params)
        {
            try
            {
                results = remoteServices.syncBeallitasok("rendeles_aktiv,minimum_osszeg,nyitva,android_ver,kiszallitasi_ido,tiltas");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            super.onPostExecute(result);
            // This decrement runs even when the settings request threw, so the counter always
            // reaches zero and the progress bar is hidden by whichever task is handled last.
            letoltendoAnyagDarab--;
            beallitasok=results;

            if(letoltendoAnyagDarab==0)
            {
                validateKosarFinished();
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The header's close button, labelled with the menu text in onCreate, goes to the menu through
     * the base class's onEtlapClick.
     */
    @Override
    public void onCloseClick(View v)
    {
        super.onEtlapClick(null);
    }

    /**
     * Loads product thumbnails on the shared asyncTaskQueue, passing the empty drawable for both
     * bitmaps the base constructor takes. The app icon is returned when no product is supplied.
     */
    private class ImagesLoader extends MultiImageLoader<Integer> {

        private Bitmap icon;
        public ImagesLoader() {
            super(asyncTaskQueue,
                    BitmapFactory.decodeResource(getResources(), R.drawable.empty),
                    BitmapFactory.decodeResource(getResources(), R.drawable.empty));
            icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
        }

        @Override
        public Bitmap loadImage(Object data, Integer index) throws Exception
        {
            if (data == null) return icon;
            Termek termek = (Termek)data;

            String filename = termek.image_address;
            // A missing or blank image address falls back to Config.noimage_url, so every product
            // still asks for some image.
            if (filename == null || filename.trim().length() == 0)
                filename = Config.noimage_url;
            // the cached image version changes every 10 minutes
            return imageManager.getImage(termek.id, filename, ImageManager.SIZE_SMALL,
                    (int)(System.currentTimeMillis() / 600000L), true);
        }
    }
}
