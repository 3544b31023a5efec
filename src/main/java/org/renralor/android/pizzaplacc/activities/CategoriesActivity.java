/*
 * Shows the list of menu categories, but only after a settings object has been fetched and has
 * passed the checks in init(). Each settings fetch runs in getBeallitasokFromURLTask, which stores
 * its result in beallitasok and then calls init(). init() either blocks the app with a ban dialog,
 * or shows its notices and starts contentLoaderTaskWithKategoriak, or falls back to the stored ban
 * text or a retry dialog. The category task fills kategoriak, which ListaAdapter reads, and
 * tapping a row opens ProductsActivity with that category as JSON. The scroll position is saved in
 * the "SCROLL" preferences on each tap and restored in onCreate, and write-storage permission is
 * requested once at creation.
 */
package org.renralor.android.pizzaplacc.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import java.util.List;

import org.renralor.android.pizzaplacc.App;
import org.renralor.android.pizzaplacc.R;
import org.renralor.android.pizzaplacc.RemoteServices;
import org.renralor.android.pizzaplacc.entities.Beallitas;
import org.renralor.android.pizzaplacc.entities.Kategoria;
import org.renralor.android.pizzaplacc.tools.Activities;

public class CategoriesActivity extends TabbedActivityBase
{
	// A requestPermission(...) objektum pl. "MY_PERMISSIONS_REQUEST_READ_CONTACTS" esetén ezt az azonosítót kapja függvényparaméterként.
	// Ez alapján lehet felismerni, milyen cselekvésre kapunk engedélyt.
	// A létrehozott onRequestPermissionResult() objektum a kérés eredményét kezeli.
	private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;

	private ProgressBar progressBar;
	private ListView listView;
	private TextView tv_kat_ures;
	private RemoteServices remoteServices;
	private ListaAdapter adapter;
    /**
     * Index of the first visible row and that row's pixel offset from the list's top. They are
     * read from preferences in onCreate and written on every item tap.
     */
    private int savedPosition, savedListTop;
    /**
     * Stays null until the category task finishes, and is null again if that fetch fails. getCount
     * reports 0 for both null and empty.
     */
    private List<Kategoria> kategoriak = null;
    private SharedPreferences scrollprefs = null;
    /**
     * Counts denied storage-permission results in this activity instance. Any value above zero
     * makes onRequestPermissionsResult show the denied dialog.
     */
    private int nincsEngedely = 0;
    /**
     * Holds the latest settings fetch result, and is null when the request threw. init() treats
     * null or incomplete values as a failed fetch.
     */
    private Beallitas beallitasok = null;
    /**
     * Package-named private preferences that keep the "tiltas" text across launches, so a ban
     * still applies when the server is unreachable.
     */
    SharedPreferences prefs;

    @Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		// Back is consumed here: passing it on would close the screen under the exit question.
		if( keyCode == KeyEvent.KEYCODE_BACK )
		{
			App.wantToExit( this );
			return true;
		}
		return super.onKeyDown( keyCode, event );
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		setContent( R.layout.main );
		setCurrent( R.id.etlap );
		setHeaderContent( true );

        listView = (ListView)findViewById( R.id.listView );
		progressBar = (ProgressBar)findViewById( R.id.progressBar );
        tv_kat_ures = (TextView)findViewById( R.id.tv_kat_ures );

        remoteServices = ((App)getApplication()).getRemoteServices();

        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        // The settings fetch runs here only while the application flag is unset. Once init() has
        // set it, onResume does the fetch instead, so each create/resume pair starts one fetch.
        if( ! ((App)getApplication()).getTasksDoneAfterOpen() )
        {
            try { (new getBeallitasokFromURLTask()).execute(); } catch (Exception e) { e.printStackTrace(); }
        }

        scrollprefs = getSharedPreferences( "SCROLL", MODE_PRIVATE );
        // Missing keys default to 0, which means the top of the list with no offset.
        savedPosition = scrollprefs.getInt( "savedPosition_Kategoriak", 0 );
        savedListTop = scrollprefs.getInt( "savedListTop_Kategoriak", 0 );

        adapter = new ListaAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(listItemClicked);
        // Example: position 5 with top -40 scrolls so row 5 starts 40 px above the list's top
        // edge.
        listView.setSelectionFromTop( savedPosition, savedListTop );

        checkPermissions();
	}

    /**
     * Acts on the last settings fetch. Categories are only loaded when the settings are complete
     * and carry no ban.
     */
    private void init()
    {
        int versionCode = -1;

        // All checks must hold for the response to count as valid. A null string or any negative
        // number is handled like no response at all, so android_ver = -1 takes the else branch.
        if( beallitasok != null &&
                beallitasok.popup!= null &&
                beallitasok.rendeles_aktiv >= 0 &&
                beallitasok.android_ver >= 0 &&
                beallitasok.nyitva >= 0 &&
                beallitasok.tiltas != null )
        {
            // A non-empty ban text is saved with a synchronous commit before the dialog appears,
            // and the return skips all notices and category loading.
            if( beallitasok.tiltas.length() > 0 )
            {
                prefs.edit().putString( "tiltas", beallitasok.tiltas ).commit();

                showPopUpBanned( null, beallitasok.tiltas );
                return;
            }
            else
            {
                // An empty ban from the server clears any stored one, which unblocks later offline
                // launches.
                prefs.edit().putString( "tiltas", "" ).commit();

                try
                {
                    PackageInfo pi = getPackageManager().getPackageInfo( getPackageName(), 0 );
                    versionCode = pi.versionCode;
                }
                catch( PackageManager.NameNotFoundException e ) { e.printStackTrace(); }

                // versionCode stays -1 when the package lookup fails, and then the update
                // prompt is skipped rather than forced.
                if( versionCode != -1 && versionCode < beallitasok.android_ver )
                    MarketPopup( getString( R.string.pop_tit_ujverzio ), getString( R.string.pop_msg_ujverzio ) );
                // Any value other than 1 shows the notice. The notices below are independent, so
                // several dialogs can stack on top of each other.
                if( beallitasok.rendeles_aktiv != 1 )
                    Activities.showPopUp( getString( R.string.pop_tit_info ), getString( R.string.pop_msg_rendeles_tiltva ), this );
                if( beallitasok.nyitva != 1 )
                    Activities.showPopUp( getString( R.string.pop_tit_zarva ), getString( R.string.pop_msg_etterem_zarva ), this );
                if( beallitasok.popup.length() > 0 )
                    Activities.showPopUp( getString( R.string.app_name ), beallitasok.popup, this );

                ((App)getApplication()).setTasksDoneAfterOpen( true );
                // Setting the flag just above makes every later onResume fetch settings again. The
                // category list loads only along this valid, unbanned path.
                try { (new contentLoaderTaskWithKategoriak()).execute(); } catch (Exception e) { e.printStackTrace(); }
            }
        }
        else
        {
            // Reached when the fetch failed or returned incomplete fields. A ban saved earlier
            // still blocks the app here.
            String tiltas = prefs.getString( "tiltas", "" );

            if( tiltas.length() > 0 )
            {
                showPopUpBanned( null, tiltas );
                return;
            }
            else
            {
                tv_kat_ures.setVisibility( View.VISIBLE );
                tv_kat_ures.setText( "A tartalom nem elérhető.\nLehet, hogy nincs internet kapcsolat a kiszolgáló és a készülék között.\nÚjrapróbálkozáshoz érintse meg ezt a feliratot." );

                // Retry starts a new settings fetch, which calls init() again when it finishes.
                // Skip only closes the dialog and leaves the empty-state text shown.
                AlertDialog.Builder builder = new AlertDialog.Builder( this );
                builder.setTitle( getString( R.string.pop_tit_nincskapcsolat ) );
                builder.setMessage( "Nem sikerült kapcsolódni a központi szerverhez!" );
                builder.setPositiveButton( getString( R.string.pop_btn_ujra ), new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int which )
                    {
                        try { (new getBeallitasokFromURLTask()).execute(); } catch (Exception e) { e.printStackTrace(); }
                    }
                });
                builder.setNegativeButton( getString(R.string.pop_btn_kihagy), new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int which )
                    { }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    /**
     * When permission is missing and the platform asks for a rationale, the explanation dialog
     * runs first and its OK button sends the request. Otherwise the request is sent directly, and
     * when permission is already held nothing happens here.
     */
    private void checkPermissions()
    {
        // Check if we have write permission
        int permission = ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE );

        if( permission != PackageManager.PERMISSION_GRANTED )
        {
            if( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
                storagePermPopUp();
            else
                //Az Android API 23-as verziójától felfelé a használni kívánt rendszerengedélyeket
                // már futásidőben, az APP indításakor kell lekérdezni a felhasználótól!
                ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE );
        }
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
    {
        // A Pizza Placc APP engedélyt kért a felhasználótól "WRITE_EXTERNAL_STORAGE" címen.
        // Az onRequestPermissionResult() visszahívást kezeli a visszaadott - grantResults[] - értékek alapján.

        switch( requestCode )
        {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                // An empty grantResults array, as delivered when the request is interrupted,
                // counts as a denial just like an explicit refusal.
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    ((App)getApplication()).initStorage();
                else
                    nincsEngedely++;
                break;
        }

        // The check sits outside the switch, so it uses the running count rather than only this
        // result.
        if( nincsEngedely > 0 )
            permDeniedPopUp();
    }

    /**
     * The skip button sends no request and leaves the counter unchanged.
     */
    private void storagePermPopUp()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setTitle( "Figyelem!" );
        builder.setMessage( "Az APP-nak szüksége van a rendszer \"Tároló\" engedélyére, hogy átmenetileg lementhesse az ételek képeit!" );
        builder.setPositiveButton( getString( R.string.pop_btn_ok ), new DialogInterface.OnClickListener()
        {
            public void onClick( DialogInterface dialog, int which )
            {
                ActivityCompat.requestPermissions( CategoriesActivity.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE );
            }
        });
        builder.setNegativeButton( getString(R.string.pop_btn_kihagy), new DialogInterface.OnClickListener()
        {
            public void onClick( DialogInterface dialog, int which )
            {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void permDeniedPopUp()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setTitle( "Figyelem!" );
        builder.setMessage( "A szükséges engedély nélkül az ételek képei nem fognak megjelenni!\n" +
                "A Beállítások > Alkalmazások > Pizza Placc > Engedélyek menüben engedélyezheted őket." );
        builder.setPositiveButton( getString( R.string.pop_btn_ok ), new DialogInterface.OnClickListener()
        {
            public void onClick( DialogInterface dialog, int which )
            {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

	@Override
	protected void onResume()
	{
		super.onResume();
        Log.i( "pizzaplacc", "onResume" );
        // The flag is false until a first valid, unbanned settings response, so this skips the
        // fetch that onCreate has already started.
        if( ((App)getApplication()).getTasksDoneAfterOpen() )
            try { (new getBeallitasokFromURLTask()).execute(); } catch (Exception e) { e.printStackTrace(); }
	}

	public void onRefreshClick( View v )
	{
		// Refreshing refetches settings, and through init() that also reloads the categories when
		// the settings allow it.
		try { (new getBeallitasokFromURLTask()).execute(); } catch (Exception e) { e.printStackTrace(); }
	}

    /**
     * Offers an update. OK opens the app's store listing with ACTION_VIEW and then terminates the
     * app, while skip keeps the current version running.
     */
    private void MarketPopup( String tit, String msg )
    {
        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setTitle( tit );
        builder.setMessage( msg );
        builder.setPositiveButton( getString(R.string.pop_btn_ok), new DialogInterface.OnClickListener()
        {
            public void onClick( DialogInterface dialog, int which )
            {
                Uri appintent = Uri.parse( "market://details?id=org.renralor.android.pizzaplacc" );
                Intent appintentIntent = new Intent( Intent.ACTION_VIEW, appintent );
                startActivity( appintentIntent );
                App.terminate();
            }
        });
        builder.setNegativeButton( getString(R.string.pop_btn_kihagy), new DialogInterface.OnClickListener()
        {
            public void onClick( DialogInterface dialog, int which )
            {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The dialog cannot be cancelled and its only button terminates the app, so the user cannot
     * get past it. A null title shows no title bar.
     */
    private void showPopUpBanned( String tit, String msg )
    {
        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setCancelable( false );
        builder.setTitle( tit );
        builder.setMessage( msg );
        builder.setPositiveButton( getString(R.string.pop_btn_banned_pos), new DialogInterface.OnClickListener()
        {
            public void onClick( DialogInterface dialog, int which )
            {
                App.terminate();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private AdapterView.OnItemClickListener listItemClicked = new AdapterView.OnItemClickListener()
	{		
		@Override
		public void onItemClick( AdapterView<?> parent, View view, int position, long id )
		{			
			// The scroll state is captured before navigating so that a new instance of this screen
			// can restore it in onCreate.
			savedPosition = listView.getFirstVisiblePosition();
			View v = listView.getChildAt( 0 );
			// getChildAt(0) is null when no rows are laid out, and the offset then falls back to
			// 0.
			savedListTop = (v == null) ? 0 : v.getTop ();
			
			scrollprefs.edit().putInt( "savedPosition_Kategoriak", savedPosition ).commit();
			scrollprefs.edit().putInt( "savedListTop_Kategoriak", savedListTop ).commit();
				
			Kategoria kategoria = kategoriak.get( position );
			Context context = CategoriesActivity.this;
			Intent appintent = new Intent( context, ProductsActivity.class );
            // The category crosses to the next screen as Gson JSON under the "kategoria" extra.
            appintent.putExtra( "kategoria", new Gson().toJson( kategoria ) );
			// CLEAR_TOP removes any activities above an existing ProductsActivity in the task
			// instead of stacking a second one.
			appintent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
			startActivityForResult( appintent, ACTIVITY_DEFAULT );
		}
	};
	
	private class ListaAdapter extends  BaseAdapter
	{
		LayoutInflater layoutInflater = (LayoutInflater)getSystemService( Activity.LAYOUT_INFLATER_SERVICE );

		/**
		 * Null and empty lists both give 0, so the list stays blank until categories arrive.
		 */
		public int getCount()
		{
			return kategoriak != null && !kategoriak.isEmpty() ? kategoriak.size() : 0;
		}

		public Object getItem( int position )
		{
			return null;
		}

		public long getItemId( int position )
		{
			return position;
		}

		public View getView( int position, View cv, ViewGroup parent )
		{
			// A recycled row view is reused as it is, and only the name text is overwritten.
			if( cv == null )
				cv = layoutInflater.inflate( R.layout.category_item, null );

			Kategoria kategoria = kategoriak.get( position );
			if( kategoria != null )
			{
                TextView tv;
                tv = (TextView)cv.findViewById( R.id.tv_name );
                // fromHtml decodes entities and drops tags, so a name such as "Pizz&amp;Co" is
                // shown as "Pizz&Co".
                tv.setText( Html.fromHtml( kategoria.getName() ).toString() );
			}

			cv.setTag( kategoria );

			return cv;
		}
	}
	
	/**
	 * doInBackground passes its result through the results field rather than its return value, and
	 * onPostExecute, which runs on the UI thread, reads that field.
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
		protected Beallitas doInBackground( Object... params )
		{
            results = null;

			try
			{
               // The requested field names are exactly the ones init() checks. An exception leaves
               // results null, which sends init() down its fallback path.
               results = remoteServices.syncBeallitasok( "popup,rendeles_aktiv,android_ver,nyitva,tiltas" );
			}
			catch( Exception e ) { e.printStackTrace(); }

			return null;
		}
		@Override
		protected void onPostExecute( Object result )
		{
			super.onPostExecute( result );
            beallitasok = results;

            // Hidden first, so the category load that init() may start keeps its spinner.
            progressBar.setVisibility( View.GONE );

            // The result is stored before init() runs because init() reads it only through the
            // beallitasok field.
            init();
		}
	}

    private class contentLoaderTaskWithKategoriak extends AsyncTask<Object, Object, Object>
    {
        private List<Kategoria> results = null;
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Hides the list and the empty-state text during loading so that only the spinner is
            // visible.
            listView.setVisibility( View.GONE );
            progressBar.setVisibility( View.VISIBLE );
            tv_kat_ures.setVisibility( View.GONE );
        }
        @Override
        protected Object doInBackground( Object... params )
        {
            try
            {
                results = remoteServices.syncKategoriak();
            }
            catch( Exception e ) { e.printStackTrace(); }
            return null;
        }
        @Override
        protected void onPostExecute( Object res )
        {
            super.onPostExecute(res);

            kategoriak = results;
            // Invalidation makes the list query getCount again against the newly assigned list,
            // which may be null.
            adapter.notifyDataSetInvalidated();
            progressBar.setVisibility( View.GONE );

            // A failed fetch (null) and an empty category list both show the same empty-state
            // text, and the list stays hidden.
            if( results == null || results.isEmpty() )
            {
                tv_kat_ures.setVisibility( View.VISIBLE );
                tv_kat_ures.setText( "A tartalom nem elérhető.\nLehet, hogy nincs internet kapcsolat a kiszolgáló és a készülék között.\nÚjrapróbálkozáshoz érintse meg ezt a feliratot." );
            }
            else
                listView.setVisibility( View.VISIBLE );
        }
    }
}
